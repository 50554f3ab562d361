package de.welreren.rs.auth.service.user;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserQuery;

import java.util.List;

/**
 * DAO for an {@link RSUser}-entity.
 */
public interface UserDAO {
	/**
	 * Insert a new USER.
	 * @param aUser the user
	 * @throws Exception on any error
	 */
	void insert(RSUser aUser) throws Exception;
	/**
	 * Load a existing USER.
	 * @param aID the user-id
	 * @return the user
	 * @throws Exception on any error
	 */
	RSUser selectByID(String aID) throws Exception;
	/**
	 * Load a existing USER.
	 * @param aEmail the user-email
	 * @return the user, <code>null</code> if not found
	 * @throws Exception on any error
	 */
	RSUser selectByEmail(String aEmail) throws Exception;
	/**
	 * Load a existing user-ID's.
	 * @param aQuery the query
	 * @return the user-list
	 * @throws Exception on an error
	 */
	List<String> selectByQuery(RSUserQuery aQuery) throws Exception;
	/**
	 * Load a list of all existing user-ID's.
	 * @return the user-list
	 * @throws Exception on any error
	 */
	List<String> selectAll() throws Exception;
	/**
	 * Update a existing USER.
	 * @param aUser the user
	 * @throws Exception on any error
	 */
	void update(RSUser aUser) throws Exception;
	/**
	 * Delete a existing USER.
	 * @param aID the user-id
	 * @throws Exception on any error
	 */
	void delete(String aID) throws Exception;
	
	/**
	 * Get the exclusive lock for the current transaction.
	 * @throws Exception on any error
	 */
	void getExclusiveLock() throws Exception;
	/**
	 * Test if the user-table is empty.
	 * @return <code>true</code>, if the user-table is empty
	 * @throws Exception on any error
	 */
	boolean isEmpty() throws Exception;
}
