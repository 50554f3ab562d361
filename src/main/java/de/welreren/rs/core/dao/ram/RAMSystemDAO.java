/*
 * Hands out ID blocks from an in-memory counter whose start value and interval are set through
 * setters; the token and lock operations are not supported and throw.
 */
package de.welreren.rs.core.dao.ram;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.system.SystemDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RAMSystemDAO implements SystemDAO {

	protected Log log = LogFactory.getLog(getClass());
	private long interval;
	private long value;

	public void start() throws Exception {
		log.info("started: value["+value+"] interval["+interval+"]");
	}

	public void stop() throws Exception {
		log.info("stopped");
	}

	public void setValue(long aValue) {
		value = aValue;
	}

	public void setInterval(long aInterval) {
		interval = aInterval;
	}

	@Override
	public long interval() throws Exception {
		return interval;
	}

	@Override
	public synchronized long next() throws Exception {
		long currentValue = value;
		value = value + this.interval;
		return currentValue;
	}

	@Override
	public void updateToken(RSProperties aSystemToken) throws Exception {
		throw new Exception("unsupported method operation");
	}

	@Override
	public RSProperties getToken() throws Exception {
		throw new Exception("unsupported method operation");
	}

	@Override
	public void getExclusiveLock() throws Exception {
		throw new Exception("unsupported method operation");
	}

}
