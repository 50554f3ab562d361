/*
 * Abstract base for material row mappers: it extends the workspace-object mapping with a trimmed
 * preview locator and deserialized dimension and weight objects, and leaves the concrete type to
 * subclasses such as the supplement material mappers.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.workspace.api.RSMaterialDimension;
import de.welreren.rs.workspace.api.RSMaterialWeight;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * materialRowMapper for basic material properties
 */
public abstract class MaterialRowMapper<T extends RSWorkspaceMaterial> extends WorkspaceObjectRowMapper<T> {

	@Override
	public T mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		T lReturn = super.mapRow(aResultSet, aRow);
		String lPreviewLocator = aResultSet.getString("previewlocator")==null ? null : aResultSet.getString("previewlocator").trim();
		lReturn.setPreviewLocator(lPreviewLocator);
		// Dimension and weight sit in separate try blocks so the SQLException message names the
		// failing column; any Throwable, including a wrong type caught by the cast, is wrapped.
		try {
			RSMaterialDimension lDimension = (RSMaterialDimension)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("dimension"));
			lReturn.setDimension(lDimension);
		} catch(Throwable t) {
			throw new SQLException("can not read material-dimension", t);
		}
		try {
			RSMaterialWeight lWeight = (RSMaterialWeight)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("weight"));
			lReturn.setWeight(lWeight);
		} catch(Throwable t) {
			throw new SQLException("can not read material-weight", t);
		}
		return lReturn;
	}

	
}
