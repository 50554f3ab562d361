/*
 * Maps logical supplement materials to rows of one SQL Server table and writes them back. The
 * inherited workspace-object DAO supplies the template, table-name lookup and byte conversion used
 * here. This class names the table, the row mapper and the expected columns, and binds every field
 * in insert and update. Both writes bind the same fields. Update differs only in moving the id to
 * the end for its where clause, and serialized fields go in as binary values.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.dao.jdbc.LogicalSupplementMaterialRowMapper;
import de.welreren.rs.workspace.service.material.MaterialDAO;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

public class MSSQLLogicalSupplementMaterialDAO extends MSSQLWorkspaceObjectDAO<RSLogicalSupplementMaterial> implements MaterialDAO<RSLogicalSupplementMaterial>
{
	@Override
	protected String getTable()
	{
		return "rs_logical_supplement_material";
	}

	@Override
	protected LogicalSupplementMaterialRowMapper getRowMapper()
	{
		return new LogicalSupplementMaterialRowMapper();
	}

	@Override
	protected void validateTableStructure() throws Exception
	{
		// Schema and table names are upper-cased before the inherited check, which also receives
		// its column names in upper case.
		String schema = toUpperCase(getSchema());
		String table = toUpperCase(getTable());

		// After schema and table, the arguments come in pairs of column name and expected type
		// name.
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
						"WEIGHT",			"VARBINARY|IMAGE"
						);
	}

	@Override
	public void insert(RSLogicalSupplementMaterial aMaterial) throws Exception
	{
		// A null material is rejected with a checked exception before any SQL is built.
		if (aMaterial == null)
		{
			throw new Exception("illegal null-material");
		}

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("insert into ");
		sqlBuffer.append(getTableName(getTable()));
		// The thirteen column names and the thirteen placeholders must stay in the same order as
		// the values array bound below.
		sqlBuffer.append(" (id, created, updated, generation, edition, locks, workspace, name, description, previewlocator, properties, dimension, weight) values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

		// Locks, properties, dimension and weight are wrapped with an explicit VARBINARY type, so
		// the driver binds them with a known SQL type even when the converted byte array is null.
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
						new SqlParameterValue(Types.VARBINARY, toByteArray(aMaterial.getWeight()))
				});
	}

	@Override
	public void update(RSLogicalSupplementMaterial aMaterial) throws Exception
	{
		if (aMaterial == null)
		{
			throw new Exception("illegal null-material");
		}

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("update ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, previewlocator=?, properties=?, dimension=?, weight=? where id=?");

		// Values follow the order of the set clause, and the id comes last because it fills the
		// placeholder in where id=?. Reordering either side would write values into the wrong
		// columns or update the wrong row.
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
						aMaterial.getID()
				});
	}
}
