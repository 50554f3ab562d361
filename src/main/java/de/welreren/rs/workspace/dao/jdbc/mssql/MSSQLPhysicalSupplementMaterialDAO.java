/*
 * Maps physical supplement materials to rows of a SQL Server table in the same way as the logical
 * material DAO, plus two fold columns. The inherited workspace-object DAO provides the template,
 * table-name lookup and byte conversion. This class supplies the table name, the row mapper and
 * the expected columns, and binds every field in insert and update. Serialized fields are passed
 * as typed binary values, and the fold type is stored as its string form.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.dao.jdbc.PhysicalSupplementMaterialRowMapper;
import de.welreren.rs.workspace.service.material.MaterialDAO;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

public class MSSQLPhysicalSupplementMaterialDAO extends MSSQLWorkspaceObjectDAO<RSPhysicalSupplementMaterial> implements MaterialDAO<RSPhysicalSupplementMaterial>
{
	@Override
	protected String getTable()
	{
		return "rs_physical_supplement_material";
	}

	@Override
	protected PhysicalSupplementMaterialRowMapper getRowMapper()
	{
		return new PhysicalSupplementMaterialRowMapper();
	}

	@Override
	protected void validateTableStructure() throws Exception
	{
		String schema = toUpperCase(getSchema());
		String table = toUpperCase(getTable());

		// Each pair after schema and table names a column and its expected type. The two fold
		// columns are what set this table apart from the logical material table.
		validateTableStructure(
						schema,
						table,
						"ID",				"CHAR",
						"CREATED", 			"DATETIME",
						"UPDATED", 			"DATETIME",
						"GENERATION", 		"BIGINT",
						"EDITION", 			"BIGINT",
						"LOCKS",			"VARBINARY|IMAGE",
						"WORKSPACE",		"CHAR",
						"NAME",				"CHAR",
						"PHASE",			"CHAR",
						"DESCRIPTION",		"VARCHAR",
						"PREVIEWLOCATOR",	"CHAR",
						"PROPERTIES",		"VARBINARY|IMAGE",
						"DIMENSION",		"VARBINARY|IMAGE",
						"WEIGHT",			"VARBINARY|IMAGE",
						"FOLD_TYPE",		"CHAR",
						"FOLD_LAYERS",		"BIGINT"
						);
	}

	@Override
	public void insert(RSPhysicalSupplementMaterial aMaterial) throws Exception
	{
		// A null material is rejected with a checked exception before the statement is built.
		if (aMaterial == null)
		{
			throw new Exception("illegal null-material");
		}

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("insert into ");
		sqlBuffer.append(getTableName(getTable()));
		// The fifteen column names and fifteen placeholders must keep the same order as the values
		// array passed below.
		sqlBuffer.append(" (id, created, updated, generation, edition, locks, workspace, name, description, previewlocator, properties, dimension, weight, fold_type, fold_layers) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		// The explicit VARBINARY type keeps the binding well defined even when a converted array
		// is null. A missing fold type is written as SQL null, and any other value is stored as
		// its toString text.
		getTemplate().update(
				sqlBuffer.toString(),
				new Object[]{
						aMaterial.getID(),
						aMaterial.getCreated(),
						aMaterial.getUpdated(),
						aMaterial.getGeneration(),
						aMaterial.getEdition(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getLocks())),
						aMaterial.getWorkspace(),
						aMaterial.getName(),
						aMaterial.getDescription(),
						aMaterial.getPreviewLocator(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getProperties())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getDimension())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getWeight())),
						aMaterial.getFoldType() == null ? null : aMaterial.getFoldType().toString(),
						aMaterial.getFoldLayers()
				});
	}

	@Override
	public void update(RSPhysicalSupplementMaterial aMaterial) throws Exception
	{
		if (aMaterial == null)
		{
			throw new Exception("illegal null-material");
		}

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("update ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, previewlocator=?, properties=?, dimension=?, weight=?, fold_type=?, fold_layers=? where id=?");

		// The id is bound last because its placeholder sits in the where clause after the fourteen
		// set columns.
		getTemplate().update(
				sqlBuffer.toString(),
				new Object[]{
						aMaterial.getCreated(),
						aMaterial.getUpdated(),
						aMaterial.getGeneration(),
						aMaterial.getEdition(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getLocks())),
						aMaterial.getWorkspace(),
						aMaterial.getName(),
						aMaterial.getDescription(),
						aMaterial.getPreviewLocator(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getProperties())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getDimension())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getWeight())),
						aMaterial.getFoldType() == null ? null : aMaterial.getFoldType().toString(),
						aMaterial.getFoldLayers(),
						aMaterial.getID()
				});
	}
}
