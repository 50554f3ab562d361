/*
 * Maps rows to RSLogicalSupplementMaterial using the MaterialRowMapper column handling unchanged;
 * the single override only picks the concrete class, so it reads no columns of its own.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * rowMapper for logical supplement material
 */
public class LogicalSupplementMaterialRowMapper extends MaterialRowMapper<RSLogicalSupplementMaterial> {

	@Override
	protected RSLogicalSupplementMaterial createInstance(ResultSet aResultSet) throws SQLException {
		return new RSLogicalSupplementMaterial();
	}

	
}
