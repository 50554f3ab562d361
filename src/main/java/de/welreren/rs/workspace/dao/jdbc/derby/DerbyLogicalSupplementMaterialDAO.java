/*
 * Persists logical supplement materials in rs_logical_supplement_material on top of
 * DerbyWorkspaceObjectDAO. It overrides the table name, the row mapper, the structure check and
 * the insert and update statements. Dimension and weight are stored as BLOB columns beside the
 * shared workspace-object fields, so both write paths convert them with toByteArray, as they do
 * locks and properties.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.dao.jdbc.LogicalSupplementMaterialRowMapper;
import de.welreren.rs.workspace.service.material.MaterialDAO;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyLogicalSupplementMaterialDAO extends DerbyWorkspaceObjectDAO<RSLogicalSupplementMaterial> implements MaterialDAO<RSLogicalSupplementMaterial> {
	@Override
	protected String getTable() {
		return "rs_logical_supplement_material";
	}
	
	@Override
	protected LogicalSupplementMaterialRowMapper getRowMapper() {
		// Returns a new mapper on each call; the covariant return type narrows the inherited
		// signature.
		return new de.welreren.rs.workspace.dao.jdbc.LogicalSupplementMaterialRowMapper();
	}

	@Override
	protected void validateTableStructure() throws Exception {
		// Upper-cases the schema and table names for Derby and lists the expected columns as
		// name/type pairs in table order.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(getTable()), "ID","CHAR","CREATED","TIMESTAMP","UPDATED","TIMESTAMP","GENERATION","BIGINT","EDITION","BIGINT","LOCKS","BLOB","WORKSPACE","CHAR","NAME","CHAR","PHASE","CHAR","DESCRIPTION","VARCHAR","PREVIEWLOCATOR","CHAR","PROPERTIES","BLOB","DIMENSION","BLOB","WEIGHT","BLOB");
	}

	@Override
	public void insert(RSLogicalSupplementMaterial aMaterial) throws Exception {
		// A null material fails with a checked Exception before the statement is built.
		if(aMaterial == null) throw new Exception("illegal null-material");
		// Thirteen placeholders are filled positionally by thirteen arguments. The four BLOB
		// values are wrapped in SqlParameterValue so they bind with the BLOB SQL type.
		getTemplate().update("insert into " + getTableName(getTable()) + " (id, created, updated, generation, edition, locks, workspace, name, description, previewlocator, properties, dimension, weight) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
				aMaterial.getID(),aMaterial.getCreated(),aMaterial.getUpdated(),aMaterial.getGeneration(),aMaterial.getEdition(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(),aMaterial.getName(),aMaterial.getDescription(),aMaterial.getPreviewLocator(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())));
	}

	@Override
	public void update(RSLogicalSupplementMaterial aMaterial) throws Exception {
		if(aMaterial == null) throw new Exception("illegal null-material");
		// The id comes last because its placeholder is in the where clause, after the twelve set
		// columns.
		getTemplate().update("update " + getTableName(getTable()) + " set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, previewlocator=?, properties=?, dimension=?, weight=? where id=?",
				aMaterial.getCreated(),aMaterial.getUpdated(),aMaterial.getGeneration(),aMaterial.getEdition(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(),aMaterial.getName(),aMaterial.getDescription(),aMaterial.getPreviewLocator(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())),
				aMaterial.getID());
	}
	
}
