/*
 * Persists physical supplement materials in rs_physical_supplement_material. It uses the same
 * workspace-object base as the logical variant and adds two folding columns. Insert and update
 * both convert locks, properties, dimension and weight to BLOB parameters, and store the fold type
 * as text beside the layer count.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.dao.jdbc.PhysicalSupplementMaterialRowMapper;
import de.welreren.rs.workspace.service.material.MaterialDAO;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyPhysicalSupplementMaterialDAO extends DerbyWorkspaceObjectDAO<RSPhysicalSupplementMaterial> implements MaterialDAO<RSPhysicalSupplementMaterial> {
	@Override
	protected String getTable() {
		return "rs_physical_supplement_material";
	}
	
	@Override
	protected PhysicalSupplementMaterialRowMapper getRowMapper() {
		return new de.welreren.rs.workspace.dao.jdbc.PhysicalSupplementMaterialRowMapper();
	}

	@Override
	protected void validateTableStructure() throws Exception {
		// Expects the logical material's columns plus FOLD_TYPE as CHAR and FOLD_LAYERS as BIGINT,
		// given as name/type pairs with upper-cased schema and table names for Derby.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(getTable()), "ID","CHAR","CREATED","TIMESTAMP","UPDATED","TIMESTAMP","GENERATION","BIGINT","EDITION","BIGINT","LOCKS","BLOB","WORKSPACE","CHAR","NAME","CHAR","PHASE","CHAR","DESCRIPTION","VARCHAR","PREVIEWLOCATOR","CHAR","PROPERTIES","BLOB","DIMENSION","BLOB","WEIGHT","BLOB","FOLD_TYPE","CHAR","FOLD_LAYERS","BIGINT");
	}

	@Override
	public void insert(RSPhysicalSupplementMaterial aMaterial) throws Exception {
		// A null material fails fast with a checked exception before the statement is built.
		if(aMaterial == null) throw new Exception("illegal null-material");
		// Fifteen placeholders are bound positionally. A null fold type is written as SQL null;
		// otherwise its toString text fills the fold_type column, while the layer count is passed
		// as getFoldLayers returns it.
		getTemplate().update("insert into " + getTableName(getTable()) + " (id, created, updated, generation, edition, locks, workspace, name, description, previewlocator, properties, dimension, weight, fold_type, fold_layers) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				aMaterial.getID(),aMaterial.getCreated(),aMaterial.getUpdated(),aMaterial.getGeneration(),aMaterial.getEdition(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(),aMaterial.getName(),aMaterial.getDescription(),aMaterial.getPreviewLocator(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())),aMaterial.getFoldType()==null?null:aMaterial.getFoldType().toString(),aMaterial.getFoldLayers());
	}

	@Override
	public void update(RSPhysicalSupplementMaterial aMaterial) throws Exception {
		if(aMaterial == null) throw new Exception("illegal null-material");
		// Binds the same values as insert, except that the id moves to the end to fill the
		// where-clause placeholder after the fourteen set columns.
		getTemplate().update("update " + getTableName(getTable()) + " set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, previewlocator=?, properties=?, dimension=?, weight=?, fold_type=?, fold_layers=? where id=?",
				aMaterial.getCreated(),aMaterial.getUpdated(),aMaterial.getGeneration(),aMaterial.getEdition(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getLocks())),
				aMaterial.getWorkspace(),aMaterial.getName(),aMaterial.getDescription(),aMaterial.getPreviewLocator(),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getProperties())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getDimension())),new SqlParameterValue(Types.BLOB, toByteArray(aMaterial.getWeight())),
				aMaterial.getFoldType()==null?null:aMaterial.getFoldType().toString(),aMaterial.getFoldLayers(),
				aMaterial.getID());
	}
	
}
