/*
 * Reads a MySQL table's column names and type names from JDBC metadata into a map for the base
 * class's table-structure checks.
 */
package de.welreren.rs.core.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.util.JDBCUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class MySQLAbstractDAO extends AbstractJdbcDAO {

	@Override
	protected Map<String, String> readTableStructure(String aSchema, String aTable) throws Exception {
		Map<String, String> result = new HashMap<>();
		ResultSet rs = null;
		Connection con = null;
		// Names are lowercased for the lookup, and the schema goes in as the catalog argument of
		// getColumns; a null name stays null.
		String schema = aSchema != null ? aSchema.toLowerCase(Locale.ENGLISH) : null;
		String table = aTable != null ? aTable.toLowerCase(Locale.ENGLISH) : null;
		try {
			con = getJdbcTemplate().getDataSource().getConnection();
			rs = con.getMetaData().getColumns(schema, null, table, null);
			while ( rs.next() ) {
				// Keys and values are uppercased so they match the upper-case names passed to
				// validateTableStructure.
				result.put(rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH), rs.getString("TYPE_NAME").toUpperCase(Locale.ENGLISH));
			}
			return result;
		} finally {
			JDBCUtil.closeSilently(con, log);
			JDBCUtil.closeSilently(rs, log);
		}
	}

}
