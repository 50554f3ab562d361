/*
 * Turns one result-set row into an RSProductionBundleLink: the inherited entity mapping runs
 * first, then name, schema, bundle and description columns are copied in trimmed form and the
 * binary properties column is deserialized into a string map.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSProductionBundleLink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * productionBundleLink row mapper
 */
public class ProductionBundleLinkRowMapper extends RSEntityRowMapper<RSProductionBundleLink> {

	@Override
	protected RSProductionBundleLink createInstance(ResultSet aResultSet) throws SQLException {
		return new RSProductionBundleLink();
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.core.dao.jdbc.RSEntityRowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@Override
	public RSProductionBundleLink mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		RSProductionBundleLink lReturn = super.mapRow(aResultSet, aRow);
		// Each column is read twice, once for the NULL test and once for the value; NULL stays
		// null, otherwise ' x ' becomes 'x'.
		String lName = aResultSet.getString("name")==null ? null : aResultSet.getString("name").trim();
		String lSchema = aResultSet.getString("schemadesc")==null ? null : aResultSet.getString("schemadesc").trim();
		String lBundle = aResultSet.getString("bundle")==null ? null : aResultSet.getString("bundle").trim();
		String lDescription = aResultSet.getString("description")==null ? null : aResultSet.getString("description").trim();
		// set entries
		lReturn.setName(lName);
		lReturn.setSchema(lSchema);
		lReturn.setBundle(lBundle);
		lReturn.setDescription(lDescription);
		// Deserialization or cast failures of any kind are rethrown as SQLException carrying the
		// original cause.
		try {
			Map<String, String> lProperties = (Map<String, String>)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
			lReturn.setProperties(lProperties);
		} catch(Throwable t) {
			throw new SQLException("can not read properties", t);
		}
		return lReturn;
	}

	
}
