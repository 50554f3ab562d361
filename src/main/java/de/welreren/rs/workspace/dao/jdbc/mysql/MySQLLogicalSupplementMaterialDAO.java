/*
 * Persists logical supplement materials in rs_logical_supplement_material on top of
 * MySQLWorkspaceObjectDAO, which is given the table name and row mapper. The class adds its own
 * structure check and its own insert and update. Both write the same thirteen columns; update
 * moves id into the where clause. Locks, properties, dimension and weight are serialized with
 * toByteArray and bound as BLOB values.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.dao.jdbc.LogicalSupplementMaterialRowMapper;
import de.welreren.rs.workspace.service.material.MaterialDAO;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLLogicalSupplementMaterialDAO extends MySQLWorkspaceObjectDAO<RSLogicalSupplementMaterial> implements MaterialDAO<RSLogicalSupplementMaterial>
{
	@Override protected String getTable() { return "rs_logical_supplement_material"; }
	/**
	 * A new mapper is created on every call.
	 */
	@Override protected LogicalSupplementMaterialRowMapper getRowMapper() { return new LogicalSupplementMaterialRowMapper(); }
	
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Passes the upper-cased schema and table name, then alternating column-name and SQL-type
		// pairs that the existing table is checked against.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(getTable()),
				"ID", "CHAR",
				"CREATED", "TIMESTAMP",
				"UPDATED", "TIMESTAMP",
				"GENERATION", "BIGINT",
				"EDITION", "BIGINT",
				"LOCKS", "LONGBLOB",
				"WORKSPACE", "CHAR",
				"NAME", "CHAR",
				"PHASE", "CHAR",
				"DESCRIPTION", "TEXT",
				"PREVIEWLOCATOR", "CHAR",
				"PROPERTIES", "LONGBLOB",
				"DIMENSION", "LONGBLOB",
				"WEIGHT", "LONGBLOB");
	}	
	
	@Override
	public void insert(RSLogicalSupplementMaterial aMaterial) throws Exception
	{
		// A null material is rejected with a checked exception before any SQL is built.
		if(aMaterial == null)
			throw new Exception("illegal null-material");
		// Thirteen columns match thirteen placeholders, and binding is positional, so adding a
		// column means adding a placeholder and an argument in the same position.
		getTemplate().update(new StringBuilder("insert into ").append(getTableName(getTable()))
				.append(" (id, created, updated, generation, edition, locks, workspace, name, description, previewlocator, properties, dimension, weight)" +
						" values(?,?,?,?,?,?,?,?,?,?,?,?,?)").toString(),
				aMaterial.getID(), aMaterial.getCreated(), aMaterial.getUpdated(), 
				aMaterial.getGeneration(), aMaterial.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(), aMaterial.getName(),
				aMaterial.getDescription(), aMaterial.getPreviewLocator(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())));
	}

	@Override
	public void update(RSLogicalSupplementMaterial aMaterial) throws Exception
	{
		if(aMaterial == null)
			throw new Exception("illegal null-material");
		// Sets the same twelve non-key values in the same order as insert, then binds id last for
		// the where clause; the returned row count is not checked.
		getTemplate().update(new StringBuilder("update ").append(getTableName(getTable())).append(
				" set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, previewlocator=?, " +
						"properties=?, dimension=?, weight=? where id=?").toString(),
				aMaterial.getCreated(), aMaterial.getUpdated(),
				aMaterial.getGeneration(), aMaterial.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(), aMaterial.getName(),
				aMaterial.getDescription(), aMaterial.getPreviewLocator(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())),
				aMaterial.getID());
	}
}
