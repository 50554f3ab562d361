package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.workspace.api.RSWorkspaceACL;

import java.util.List;

/**
 * Persistent workspace-acl-store.<br>
 * 
 */
public interface WorkspaceACLDAO
{
  /**
   * Persists a new {@link RSWorkspaceACL}.
   * 
   * @param aACL
   *          the new acl
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public void insert(RSWorkspaceACL aACL) throws Exception;

  /**
   * @param aID
   *          ID of the acl
   * @return the acl with the given id or <code>null</code> if there is no such acl
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public RSWorkspaceACL selectByID(String aID) throws Exception;

  /**
   * Returns the acl for the given workspace
   * 
   * @param aWorkspace
   *          id of the workspace the acl is needed for
   * @return the acl for the workspace or <code>null</code> if the workspace has no acl at all or the workspace does
   *         not exist
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public RSWorkspaceACL selectByWorkspace(String aWorkspace) throws Exception;

  /**
   * Collects all acls where the given user has
   * <ul>
   * <li>a direct association to the workspace via {@link RSWorkspaceACL#getUsers()}</li>
   * <li>is a member of a user-group in the acl via {@link RSWorkspaceUserGroup#getUsers()}</li>
   * <li>is an access-entity in an access-rule in the acl via {@link RSWorkspaceAccessRule#getUsers()}</li>
   * </ul>
   * 
   * @param aUser
   *          id of the user
   * @return a list of acls maybe empty but not <code>null</code>
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public List<RSWorkspaceACL> selectByUser(String aUser) throws Exception;

  /**
   * @return all persistent acls maybe empty but not <code>null</code>
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public List<RSWorkspaceACL> selectAll() throws Exception;

  /**
   * Updates the given acl
   * 
   * @param aACL
   *          the acl to update
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public void update(RSWorkspaceACL aACL) throws Exception;

  /**
   * Deletes the acl with the given id
   * 
   * @param aID
   *          id of the acl
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public void delete(String aID) throws Exception;

  /**
   * Acquires an exclusive lock on the {@link WorkspaceACLDAO}.
   * 
   * @throws Exception
   *           if a DB-error occurs or other internal errors occur.
   */
  public void getExclusiveLock() throws Exception;
}
