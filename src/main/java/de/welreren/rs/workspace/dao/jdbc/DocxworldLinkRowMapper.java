/*
 * Turns one result-set row into an RSDocxworldLink: the inherited mapping result is taken first,
 * then four text columns are copied in trimmed form and a binary properties column is deserialized
 * into a string map.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSDocxworldLink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * DocxworldLink row mapper
 */
public class DocxworldLinkRowMapper extends RSEntityRowMapper<RSDocxworldLink> {

	@Override
	protected RSDocxworldLink createInstance(ResultSet aResultSet) throws SQLException {
		return new RSDocxworldLink();
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.core.dao.jdbc.RSEntityRowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@Override
	public RSDocxworldLink mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		RSDocxworldLink lReturn = super.mapRow(aResultSet, aRow);
		// A SQL NULL stays null rather than failing on trim; otherwise surrounding blanks are cut,
		// so 'abc  ' is stored as 'abc'.
		String lContract = aResultSet.getString("contract")==null ? null : aResultSet.getString("contract").trim();
		String lSchema = aResultSet.getString("schemadesc")==null ? null : aResultSet.getString("schemadesc").trim();
		String lBundle = aResultSet.getString("bundle")==null ? null : aResultSet.getString("bundle").trim();
		String lDescription = aResultSet.getString("description")==null ? null : aResultSet.getString("description").trim();
		// set entries
		lReturn.setContract(lContract);
		lReturn.setSchema(lSchema);
		lReturn.setBundle(lBundle);
		lReturn.setDescription(lDescription);
		// Any failure here, including an Error or a ClassCastException from the unchecked cast, is
		// rethrown as SQLException with the cause attached.
		try {
			Map<String, String> lProperties = (Map<String, String>)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
			lReturn.setProperties(lProperties);
		} catch(Throwable t) {
			throw new SQLException("can not read properties", t);
		}
		return lReturn;
	}

	
}
