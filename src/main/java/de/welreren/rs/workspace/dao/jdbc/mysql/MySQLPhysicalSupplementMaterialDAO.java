/*
 * Persists physical supplement materials in rs_physical_supplement_material on top of
 * MySQLWorkspaceObjectDAO, which is given the table name and row mapper. The class adds its own
 * structure check and its own insert and update. Both write the same columns as the logical
 * material plus a fold type and a fold layer count, and update moves id into the where clause.
 * Locks, properties, dimension and weight are serialized with toByteArray and bound as BLOB
 * values.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.dao.jdbc.PhysicalSupplementMaterialRowMapper;
import de.welreren.rs.workspace.service.material.MaterialDAO;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLPhysicalSupplementMaterialDAO extends MySQLWorkspaceObjectDAO<RSPhysicalSupplementMaterial> implements MaterialDAO<RSPhysicalSupplementMaterial>
{
	@Override protected String getTable() { return "rs_physical_supplement_material"; }
	/**
	 * A new mapper is created on every call.
	 */
	@Override protected PhysicalSupplementMaterialRowMapper getRowMapper() { return new PhysicalSupplementMaterialRowMapper(); }
	
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Checks the same columns as the logical material table plus FOLD_TYPE as CHAR and
		// FOLD_LAYERS as BIGINT.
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
				"WEIGHT", "LONGBLOB",
				"FOLD_TYPE", "CHAR",
				"FOLD_LAYERS", "BIGINT");
	}	
	
	@Override
	public void insert(RSPhysicalSupplementMaterial aMaterial) throws Exception
	{
		// A null material is rejected with a checked exception before any SQL is built.
		if(aMaterial == null)
			throw new Exception("illegal null-material");
		// Fifteen columns match fifteen placeholders, written as ten plus five; a null fold type
		// is stored as SQL NULL, otherwise its toString text, while fold layers are bound
		// unchanged.
		getTemplate().update(new StringBuilder("insert into ").append(getTableName(getTable()))
				.append(" (id, created, updated, generation, edition, locks, workspace, name, description, previewlocator, " +
						"properties, dimension, weight, fold_type, fold_layers)" +
						" values(?,?,?,?,?,?,?,?,?,?" +
						",?,?,?,?,?)").toString(),
				aMaterial.getID(), aMaterial.getCreated(), aMaterial.getUpdated(), 
				aMaterial.getGeneration(), aMaterial.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(), aMaterial.getName(),
				aMaterial.getDescription(), aMaterial.getPreviewLocator(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())),
				aMaterial.getFoldType() == null ? null : aMaterial.getFoldType().toString(),
				aMaterial.getFoldLayers());
	}

	@Override
	public void update(RSPhysicalSupplementMaterial aMaterial) throws Exception
	{
		if(aMaterial == null)
			throw new Exception("illegal null-material");
		// Sets the fourteen non-key values in insert's order, fold type converted the same way,
		// then binds id last for the where clause; the returned row count is not checked.
		getTemplate().update(new StringBuilder("update ").append(getTableName(getTable())).append(
				" set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, previewlocator=?, " +
						"properties=?, dimension=?, weight=?, fold_type=?, fold_layers=? where id=?").toString(),
				aMaterial.getCreated(), aMaterial.getUpdated(),
				aMaterial.getGeneration(), aMaterial.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(), aMaterial.getName(),
				aMaterial.getDescription(), aMaterial.getPreviewLocator(),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),
				new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())),
				aMaterial.getFoldType() == null ? null : aMaterial.getFoldType().toString(),
				aMaterial.getFoldLayers(),
				aMaterial.getID());
	}
}
