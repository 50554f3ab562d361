/*
 * Turns one row of a job table into an RSJob. The inherited mapper fills the common entity
 * columns, and this class adds realm, status, the three timestamps and the serialized properties.
 * The DAO classes share one static instance, so mapRow keeps no per-row state. Properties stored
 * in an older form, a plain string map, are converted to RSProperties when read.
 */
package de.welreren.rs.job.dao.jdbc;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobRowMapper extends RSEntityRowMapper<RSJob> {

	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	protected Log log;
	
    //---------------------------------------------------------------
    //--- Constructors
    //---------------------------------------------------------------

	public JobRowMapper() {
		super();
		
		log = LogFactory.getLog(getClass());
	}

    //---------------------------------------------------------------
    //--- RSEntityRowMapper
    //---------------------------------------------------------------
	
    @Override
	protected RSJob createInstance(ResultSet aResultSet) throws SQLException {
		return new RSJob();
	}

	@Override
	public RSJob mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		RSJob entry = super.mapRow(aResultSet, aRow);
		
		// CHAR columns come back blank-padded, so realm and status are trimmed. Status must then
		// equal an RSJobStatus constant name, or valueOf throws. A NULL column stays null.
		String realm = aResultSet.getString("realm") == null ? null : aResultSet.getString("realm").trim();
		RSJobStatus status = aResultSet.getString("status") == null ? null : RSJobStatus.valueOf(aResultSet.getString("status").trim());

		entry.setRealm(realm);
		entry.setStatus(status);
		entry.setActivated(aResultSet.getTimestamp("activated"));
		entry.setExpires(aResultSet.getTimestamp("expires"));
		// Terminated must be set before the properties block, because its last fallback checks it.
		entry.setTerminated(aResultSet.getTimestamp("terminated"));
		
		// EXCURS: migration to de.welreren.rs.core.api.RSProperties
		try {
			// First attempt reads the bytes as the current RSProperties type. Any failure, such as
			// a ClassCastException on an older stored map, falls through to the migration path.
			RSProperties properties = (RSProperties) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
			entry.setProperties(properties);
		} catch (Throwable t) {
			log.warn("could not read properties - try to migrate (" + t.getMessage() + ")");
			
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> properties = (Map<String, String>) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
				entry.setProperties(new RSProperties( new HashMap<String, Object>(properties) ));
			} catch (Throwable th) {
				// Both readings failed. A live job fails the whole row, while a terminated one
				// keeps no properties and the row still maps.
				if (entry.getTerminated() == null)
					throw new SQLException("can not read properties", th);
				else
					// if a job is terminated, we can ignore its properties
					log.warn("could not read property of terminated job - but this job will be removed by garbage-collector");
			}
		}
		
		return entry;
	}
}
