/*
 * Maps one row of the binary-bundle table to an RSBinaryBundle. The inherited mapper runs first,
 * then each text column is copied in trimmed with nulls kept, and the properties column is decoded
 * back into an RSProperties object.
 */
package de.welreren.rs.bin.dao.jdbc;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BinaryBundleRowMapper extends RSEntityRowMapper<RSBinaryBundle> {

	@Override
	protected RSBinaryBundle createInstance(ResultSet aResultSet) throws SQLException {
		// Returns a new, empty bundle and does not read the result set.
		return new RSBinaryBundle();
	}

	@Override
	public RSBinaryBundle mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		RSBinaryBundle entry = super.mapRow(aResultSet, aRow);
		// CHAR columns come back padded with blanks to their declared width, so values are
		// trimmed, while a SQL NULL stays null instead of becoming an empty string.
		String name = (aResultSet.getString("name") == null) ? null : aResultSet.getString("name").trim();
		String version = (aResultSet.getString("version") == null) ? null : aResultSet.getString("version").trim();
		String platform = (aResultSet.getString("platform") == null) ? null : aResultSet.getString("platform").trim();
		String description = (aResultSet.getString("description") == null) ? null : aResultSet.getString("description").trim();
		String dataLocator = (aResultSet.getString("datalocator") == null) ? null : aResultSet.getString("datalocator").trim();
		String cmd = (aResultSet.getString("cmd") == null) ? null : aResultSet.getString("cmd").trim();
		String args = (aResultSet.getString("args") == null) ? null : aResultSet.getString("args").trim();
		entry.setName(name);
		entry.setVersion(version);
		entry.setPlatform(platform);
		entry.setDescription(description);
		entry.setDataLocator(dataLocator);
		entry.setCmd(cmd);
		entry.setArgs(args);

		try {
			// The properties blob is decoded by AbstractJdbcDAO.fromByteArray and cast. Any
			// failure, including a value of the wrong type, is rethrown as an SQLException
			// carrying the cause.
			RSProperties properties = (RSProperties) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
			entry.setProperties(properties);
		} catch (Throwable t) {
			throw new SQLException("can not read properties", t);
		}
		return entry;
	}

}
