/*
 * Builds a job from one result-set row: the superclass handles the common entity fields and this
 * mapper adds realm, status, the three lifecycle timestamps and the deserialized properties.
 * Properties stored as a plain string map are converted on the fly; if neither form can be read,
 * the row fails unless the job has a termination time.
 */
package de.welreren.rs.job.dao.jdbc.mysql;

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

public class MySQLJobRowMapper extends RSEntityRowMapper<RSJob> {

	protected Log	log = LogFactory.getLog(getClass());

//--- from superclass ------------------------------------------------------
	@Override
	protected RSJob createInstance(ResultSet aResultSet) throws SQLException {
		return new RSJob();
	}

//--- mapRow ---------------------------------------------------------------
	@Override
	public RSJob mapRow(ResultSet aResultSet, int aRow) throws SQLException {
		RSJob entry = super.mapRow(aResultSet, aRow);
		
		// Values are trimmed first because valueOf throws for any text that is not exactly a
		// constant name, so surrounding whitespace would fail the row.
		String		realm  = aResultSet.getString("realm") == null ? null : aResultSet.getString("realm").trim();
		RSJobStatus	status = aResultSet.getString("status") == null ? null : RSJobStatus.valueOf(aResultSet.getString("status").trim());
				
		entry.setRealm(realm);
		entry.setStatus(status);

		entry.setActivated(aResultSet.getTimestamp("activated"));
		entry.setExpires  (aResultSet.getTimestamp("expires"));
		// Read before the properties because the fallback below decides on this value.
		entry.setTerminated(aResultSet.getTimestamp("job_terminated"));
		
		try {
			// A cast or deserialization failure here falls through to the string-map attempt.
			RSProperties properties = (RSProperties)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
			entry.setProperties(properties);
		} catch (Throwable t) {
			// we try to migrate....
			log.warn(new StringBuilder("could not read properties - try to migrate (").append(t.getMessage()).append(")").toString());
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> properties = (Map<String, String>)AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
				entry.setProperties(new RSProperties(new HashMap<String, Object>(properties)));
			} catch (Throwable th) {
				// Unterminated jobs must have readable properties, so the row fails; a terminated
				// job is returned with its properties left unset.
				if (entry.getTerminated() == null) {
					throw new SQLException("can not read properties", th);
				}
				// otherwise - it is a terminated job - we accept failure reading the properties,
				// this job will be removed by the garbage-collector
				log.warn("could not read property of terminated job - but this job will be removed by garbage-collector");
			}
		}
		
		return entry;
	}
}
