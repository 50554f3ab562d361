/*
 * Base for MySQL DAOs that get a LockableSystemDAO through a setter, for subclasses to use.
 */
package de.welreren.rs.core.dao.jdbc.mysql;

import de.welreren.rs.core.service.system.LockableSystemDAO;

public abstract class MySQLLockableDAO extends MySQLAbstractDAO {

	protected LockableSystemDAO systemDAO;
	
	public void setSystemDAO(LockableSystemDAO aSystemDAO) {
		systemDAO = aSystemDAO;
	}

}
