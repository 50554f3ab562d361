/*
 * Extends SystemDAO with table-level locking: making a named table lockable and taking an
 * exclusive lock on it.
 */
package de.welreren.rs.core.service.system;

public interface LockableSystemDAO extends SystemDAO {

    void ensureTableLockable(String aTableName) throws Exception;

    void getExclusiveLock(String aTableName) throws Exception;

}
