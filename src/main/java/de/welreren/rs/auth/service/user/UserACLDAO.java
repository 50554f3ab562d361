package de.welreren.rs.auth.service.user;

import de.welreren.rs.auth.api.RSUserACL;

import java.util.List;

/**
 * DAO for an {@link RSUserACL}-entity.
 */
public interface UserACLDAO {
	/**
	 * Insert a new user-acl.
	 * @param aUserACL the user-acl
	 * @throws Exception on any error
	 */
	void insert(RSUserACL aUserACL) throws Exception;
	/**
	 * Load a existing user-acl.
	 * @param aID the user-acl-id
	 * @return the user-acl
	 * @throws Exception on any error
	 */
	RSUserACL selectByID(String aID) throws Exception;
	/**
	 * Load the user-acl for a user.
	 * @param aUser the related user
	 * @return the user-acl
	 * @throws Exception on any error
	 */
	RSUserACL selectByUser(String aUser) throws Exception;
	/**
	 * Load the user-acl's for a role.
	 * @param aRole the role
	 * @return the list of user-acl's
	 * @throws Exception on any error
	 */
	List<RSUserACL> selectByRole(String aRole) throws Exception;
	/**
	 * Update a existing user-acl.
	 * @param aUserACL the user-acl to update
	 * @throws Exception on any error
	 */
	void update(RSUserACL aUserACL) throws Exception;
	/**
	 * Delete a existing user-acl.
	 * @param aID the user-acl-id
	 * @throws Exception on any error
	 */
	void delete(String aID) throws Exception;
	/**
	 * Get the exclusive lock for the current transaction.
	 * @throws Exception on any error
	 */
	void getExclusiveLock() throws Exception;
}
