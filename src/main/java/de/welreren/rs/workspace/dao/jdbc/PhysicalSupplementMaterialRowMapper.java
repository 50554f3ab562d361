/*
 * Maps rows to RSPhysicalSupplementMaterial: the inherited material mapping runs first, then fold
 * type and fold layer columns are added.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSFoldType;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * rowMapper for physical supplement material
 */
public class PhysicalSupplementMaterialRowMapper extends MaterialRowMapper<RSPhysicalSupplementMaterial> {

	@Override
	protected RSPhysicalSupplementMaterial createInstance(ResultSet aResultSet) throws SQLException {
		return new RSPhysicalSupplementMaterial();
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.core.dao.jdbc.RSEntityRowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@Override
	public RSPhysicalSupplementMaterial mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		RSPhysicalSupplementMaterial lReturn = super.mapRow(aResultSet, aRow);
		// The trimmed text must equal an RSFoldType constant name exactly; any other value makes
		// valueOf throw IllegalArgumentException, which is not wrapped, while NULL gives null.
		RSFoldType lFoldType = aResultSet.getString("fold_type")==null ? null : RSFoldType.valueOf(aResultSet.getString("fold_type").trim());
		lReturn.setFoldType(lFoldType);
		// getInt yields 0 for SQL NULL, so a missing count reads as 0 layers.
		lReturn.setFoldLayers(aResultSet.getInt("fold_layers"));
		return lReturn;
	}

	
}
