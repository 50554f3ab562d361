/*
 * Manages the single access-control list each workspace may have: creating it, reading it,
 * changing which users it holds, and deciding whether a user may perform an action on a path.
 * Every write method follows the same sequence. It takes the DAO's exclusive lock, loads the ACL,
 * changes it, validates it against known workspaces and users, and persists it. It then writes an
 * UPDATE or CREATE protocol record and registers an after-completion callback that logs and fires
 * the event only if the transaction committed. Access checks resolve the caller from the Spring
 * Security context, grant at once for the RS admin role, and otherwise delegate to the ACL's own
 * vote. validateContent looks for the admin and production system users in any ACL and either
 * fails or removes them, depending on autoRepairSystemUsers.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.auth.api.RSRole;
import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.auth.service.user.UserDAO;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.auth.ACLHandler;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceAccessRule;
import de.welreren.rs.workspace.api.RSWorkspaceUserGroup;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Every public method runs in a serializable read-write transaction that joins any existing one,
 * with rollback declared for RSException; this is why each catch block wraps any other throwable
 * into an RSException.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class WorkspaceACLServiceImpl extends RSService<RSWorkspaceACL> implements WorkspaceACLService, ACLHandler
{
  /**
   * User-ID for anonymous access
   */
  private static final String ANONYMOUS_USER = "anonymous";
  /**
   * Its exclusive lock is taken at the start of every read-modify-write sequence in this class,
   * before the ACL is loaded.
   */
  private WorkspaceACLDAO aclDAO;
  /**
   * Used only by validate, to reject ACLs whose workspace does not exist.
   */
  private WorkspaceDAO workspaceDAO;
  /**
   * Supplies the ID for each newly created ACL.
   */
  private SystemService systemService;
  /**
   * Used only to find the system users by their email values in checkNoSystemUsersUsed; all other
   * user lookups go through userService.
   */
  private UserDAO userDAO;
  /**
   * Resolves user IDs during validation and principal emails in getCurrentUser.
   */
  private UserService userService;
  /**
   * Receives one record per successful write, before commit, so the record is part of the same
   * transaction.
   */
  private ProtocolWriter protocolWriter;
  private AbstractPlatformTransactionManager txManager;
  /**
   * Chooses between failing and removing system users in checkNoSystemUsersUsed; it stays false
   * unless the setter is called.
   */
  private boolean autoRepairSystemUsers;

  /**
   * Each removal reloads the ACL by workspace inside removeUserFromWorkspace, so the passed ACL
   * objects serve only as a source of workspace IDs.
   */
  private void removeUser(String aUser, List<RSWorkspaceACL> aACLs) throws Exception
  {
    for ( RSWorkspaceACL next : aACLs )
    {
      removeUserFromWorkspace(aUser, next.getWorkspace());
    }
  }

  /**
   * Wraps any non-RSException failure of the system-user check so callers only see RSException.
   */
  @Override
  public void validateContent() throws RSException
  {
    try
    {
      checkNoSystemUsersUsed();
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); }
  }
  
  /**
   * A missing admin or production user yields an empty list, so that user passes. Admin is checked
   * first, so without auto-repair a stray admin fails before production is looked at. The message
   * names only the first offending workspace.
   */
  private void checkNoSystemUsersUsed() throws Exception
  {
    RSUser admin = userDAO.selectByEmail("admin");
    RSUser production = userDAO.selectByEmail("production");
    List<RSWorkspaceACL> adminACLs = admin!=null ? aclDAO.selectByUser(admin.getID()) : new ArrayList<>();
    List<RSWorkspaceACL> productionACLs = production!=null ? aclDAO.selectByUser(production.getID()) : new ArrayList<>();
    if( !adminACLs.isEmpty() )
    {
      // user "admin" must not be in a workspace acl
      if( !autoRepairSystemUsers )
      { throw new RSException("admin-user must not have workspace-acl -> found admin in acls for workspace["+adminACLs.get(0).getWorkspace()+"]");}
      else
      { removeUser( admin.getID(), adminACLs ); }
    }
    if( !productionACLs.isEmpty() )
    {
      // user "production" must not be in a workspace acl
      if( !autoRepairSystemUsers )
      { throw new RSException("production-user must not have workspace-acl -> found production in acls for workspace["+productionACLs.get(0).getWorkspace()+"]");}
      else
      { removeUser( production.getID(), productionACLs ); }
    }
  }
  
  /**
   * Scope is fixed to WORKSPACE, the object is the ACL ID and the workspace is the ACL's
   * workspace.
   */
  private RSProtocolRecord getProtocolRecord(RSWorkspaceACL aWorkspaceACL, String aAction, String aMessage) throws RSException
  {
    RSProtocolRecord record = new RSProtocolRecord();
    record.setAction(aAction);
    record.setScope("WORKSPACE");
    record.setObject(aWorkspaceACL.getID());
    record.setWorkspace(aWorkspaceACL.getWorkspace());
    record.setMessage(aMessage);
    return record;
  }
  
  /**
   * Same record as the three-argument form, with a null message.
   */
  private RSProtocolRecord getProtocolRecord(RSWorkspaceACL aWorkspaceACL, String aAction) throws RSException
  {
    return getProtocolRecord( aWorkspaceACL, aAction, null );
  }

  /**
   * Builds a fresh ACL from the caller's workspace, users, groups and rules, with a new ID, so any
   * ID on the input is ignored.
   */
  @Override
  public RSWorkspaceACL create(RSWorkspaceACL aACL) throws RSException
  {
    try
    {
      if( aACL == null )
      { throw new RSException("illegal null-workspace-acl").code("rs.workspace-acl.invalid"); }
      // The lock is taken before validateBeforeCreate runs its one-ACL-per-workspace check, so
      // that check and the insert happen under the same lock.
      aclDAO.getExclusiveLock();
      final RSWorkspaceACL acl = new RSWorkspaceACL();
      acl.init();
      acl.setID(systemService.getNextID());
      acl.setWorkspace(aACL.getWorkspace());
      acl.setUsers(aACL.getUsers());
      acl.setUserGroups(aACL.getUserGroups());
      acl.setAccessRules(aACL.getAccessRules());
      validateBeforeCreate(acl);
      aclDAO.insert(acl);
      protocolWriter.write(getProtocolRecord(acl, "CREATE"));
      // With SYNCHRONIZATION_ON_ACTUAL_TRANSACTION, synchronization is active only inside a real
      // transaction; outside one, no callback is registered and no created event fires, though the
      // ACL is still returned.
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if( TransactionSynchronizationManager.isSynchronizationActive() )
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            // afterCompletion also runs after rollback; this status check keeps listeners from
            // seeing an ACL that was never stored.
            if( aStatus == STATUS_COMMITTED )
            {
              log.info("workspace acl["+acl+"] created");
              fireCreated(acl);
            }
          }
        });
      }
      return acl;
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Returns null for an unknown ID, as the DAO contract states.
   */
  @Override
  @Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
  public RSWorkspaceACL getByID(String aID) throws RSException
  {
    try
    {
      return aclDAO.selectByID(aID);
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Returns null when the workspace has no ACL or does not exist; checkAccess passes that null on
   * to vote.
   */
  @Override
  @Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
  public RSWorkspaceACL getByWorkspace(String aWorkspace) throws RSException
  {
    try
    {
      return aclDAO.selectByWorkspace(aWorkspace);
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Returns ACLs that reference the user directly, through a group or through a rule, as the DAO
   * contract defines.
   */
  @Override
  @Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
  public List<RSWorkspaceACL> getByUser(String aUser) throws RSException
  {
    try
    {
      return aclDAO.selectByUser(aUser);
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Requires an existing ACL for the workspace. Validation rejects unknown users and system users,
   * and the failure rolls the transaction back.
   */
  @Override
  public RSWorkspaceACL addUserToWorkspace(String aUser, String aWorkspace, boolean aAdmin) throws RSException
  {
    try
    {
      aclDAO.getExclusiveLock();
      final RSWorkspaceACL loaded = aclDAO.selectByWorkspace(aWorkspace);
      if( loaded == null )
      { throw new RSException("workspace["+aWorkspace+"] has no acl"); }
      loaded.touch();
      loaded.addUsers(CoreUtil.toSet(aUser));
      // The admin flag is set for the user even if they were already a member, so calling this
      // again changes only the flag.
      loaded.setWorkspaceAdmin(aUser, aAdmin);
      validateBeforeUpdate(loaded);
      aclDAO.update(loaded);
      protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if( TransactionSynchronizationManager.isSynchronizationActive() )
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            if( aStatus == STATUS_COMMITTED )
            {
              log.info("workspace acl["+loaded+"] updated");
              fireUpdated(loaded);
            }
          }
        });
      }
      return loaded;
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Removes the user ID from the direct users, from every group's members and from every rule's
   * users. An ID that appears nowhere still produces an update, a protocol record and an event.
   */
  @Override
  public RSWorkspaceACL removeUserFromWorkspace(String aUser, String aWorkspace) throws RSException
  {
    try
    {
      aclDAO.getExclusiveLock();
      final RSWorkspaceACL loaded = aclDAO.selectByWorkspace(aWorkspace);
      if( loaded == null )
      { throw new RSException("workspace["+aWorkspace+"] has no acl"); }
      loaded.touch();
      loaded.getUsers().remove(aUser);
      // Iterator.remove is used so entries can be dropped while the member collection is being
      // iterated.
      for( RSWorkspaceUserGroup group:loaded.getUserGroups())
      {
        for( Iterator<String> it=group.getUsers().iterator();it.hasNext();)
        {
          String next = it.next();
          if( aUser.equals(next) )
          { it.remove(); }
        }
      }
      for( RSWorkspaceAccessRule rule:loaded.getAccessRules())
      {
        for( Iterator<String> it=rule.getUsers().iterator();it.hasNext();)
        {
          String next = it.next();
          if( aUser.equals(next) )
          { it.remove(); }
        }
      }
      validateBeforeUpdate(loaded);
      aclDAO.update(loaded);
      protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if( TransactionSynchronizationManager.isSynchronizationActive() )
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            if( aStatus == STATUS_COMMITTED )
            {
              log.info("workspace acl["+loaded+"] updated");
              fireUpdated(loaded);
            }
          }
        });
      }
      return loaded;
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Replaces the direct user set with the listed users, each entry carrying "user" and
   * "workspace-admin", then prunes groups and rules to match. For example, with users {a,b}, group
   * G {a,c}, rule {c,G,b} and input [a], the result is users {a}, G {a}, rule {G}.
   */
  @Override
  public RSWorkspaceACL assignWorkspaceToUsers(String aWorkspace, List<RSProperties> aUsers) throws RSException
  {
    try
    {
      aclDAO.getExclusiveLock();
      final RSWorkspaceACL loaded = aclDAO.selectByWorkspace(aWorkspace);
      if( loaded == null )
      { throw new RSException("workspace["+aWorkspace+"] has no acl"); }
      loaded.touch();
      List<String> users = new ArrayList<>();
      for( RSProperties next:aUsers)
      {
        String userID = next.getProperty("user");
        users.add(userID);
        // check workspace-admin attribute
        loaded.setWorkspaceAdmin(userID,(Boolean)next.get("workspace-admin"));
      }
      // The HashSet collapses duplicate user entries in the input.
      loaded.setUsers(new HashSet<>(users));
      // Group names are collected while pruning groups so that rule pruning can keep entries that
      // refer to a group rather than a user.
      List<String> groupNames = new ArrayList<>();
      for( RSWorkspaceUserGroup group:loaded.getUserGroups())
      {
        groupNames.add(group.getName());
        for( Iterator<String> it=group.getUsers().iterator();it.hasNext();)
        {
          String next = it.next();
          if( !loaded.getUsers().contains(next) )
          { it.remove(); }
        }
      }
      for( RSWorkspaceAccessRule rule:loaded.getAccessRules())
      {
        for( Iterator<String> it=rule.getUsers().iterator();it.hasNext();)
        {
          String next = it.next();
          if( !loaded.getUsers().contains(next) && !groupNames.contains(next) )
          { it.remove(); }
        }
      }
      validateBeforeUpdate(loaded);
      aclDAO.update(loaded);
      protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if( TransactionSynchronizationManager.isSynchronizationActive() )
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            if( aStatus == STATUS_COMMITTED )
            {
              log.info("workspace acl["+loaded+"] updated");
              fireUpdated(loaded);
            }
          }
        });
      }
      return loaded;
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Linear scan over the "workspace" property of each entry; aWorkspace must be non-null, and
   * entries without that property never match.
   */
  private boolean containsWorkspace(List<RSProperties> aWorkspaces, String aWorkspace)
  {
    for( RSProperties next:aWorkspaces )
    {
      if( aWorkspace.equals(((String)next.getProperty("workspace"))))
      { return true; }
    }
    return false;
  }

  /**
   * Works in two phases. First it removes the user from ACLs whose workspace is not listed, then
   * it adds the user to every listed workspace. For example, a user in W1 and W2 with input [W2,
   * W3] is removed from W1, re-added to W2 with its flag updated, and added to W3; the result
   * holds the W2 and W3 ACLs in input order. The nested calls join this transaction, so a failure
   * anywhere rolls back all steps.
   */
  @Override
  public List<RSWorkspaceACL> assignUserToWorkspaces(String aUser, List<RSProperties> aWorkspaces) throws RSException
  {
    try
    {
      aclDAO.getExclusiveLock();
      // 1) remove user from all acls which are not within the new list
      for( RSWorkspaceACL next:aclDAO.selectByUser(aUser))
      {
        if( !containsWorkspace(aWorkspaces,next.getWorkspace()) )
        { removeUserFromWorkspace(aUser, next.getWorkspace()); }
      }
      List<RSWorkspaceACL> result = new ArrayList<>();
      // 2) add user to all new workspaces
      for( RSProperties next:aWorkspaces)
      {
        // Workspaces the user already belonged to go through addUserToWorkspace as well, each
        // producing its own UPDATE record and event.
        result.add(addUserToWorkspace(aUser, (String)next.getProperty("workspace"), (Boolean)next.get("workspace-admin")));
      }
      return result;
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }

  /**
   * Takes only groups and rules from the input and keeps the stored workspace and direct users, so
   * membership changes go through the add, remove and assign methods. An unknown ID raises
   * RSUnknownEntityException.
   */
  @Override
  public RSWorkspaceACL update(RSWorkspaceACL aACL) throws RSException
  {
    try
    {
      if( aACL == null )
      { throw new RSException("illegal null-workspace-acl").code("rs.workspace-acl.invalid"); }
      aclDAO.getExclusiveLock();
      final RSWorkspaceACL loaded = aclDAO.selectByID(aACL.getID());
      if( loaded == null )
      { throw new RSUnknownEntityException("workspace acl", aACL.getID()); }
      loaded.touch();
      loaded.setUserGroups(aACL.getUserGroups());
      loaded.setAccessRules(aACL.getAccessRules());
      validateBeforeUpdate(loaded);
      aclDAO.update(loaded);
      protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if( TransactionSynchronizationManager.isSynchronizationActive() )
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            if( aStatus == STATUS_COMMITTED )
            {
              log.info("workspace acl["+loaded+"] updated");
              fireUpdated(loaded);
            }
          }
        });
      }
      return loaded;
    }
    catch(RSException e )
    { throw e; }
    catch(Throwable t)
    { throw new RSException(t.getMessage(),t); } 
  }
  
  /**
   * True only when the user's authentication carries an authority string equal to ROLE_RS_ADMIN; a
   * user built without authentication, such as the anonymous fallback, always yields false.
   */
  private boolean hasACLUserAdminRole( RSACLUser aUser )
  {
    if( aUser.getAuthentication() != null && aUser.getAuthentication().getAuthorities() != null )
    {
      for( GrantedAuthority next : aUser.getAuthentication().getAuthorities() )
      {
        if( RSRole.ROLE_RS_ADMIN.toString().equals(next.getAuthority()) )
        { return true; }
      }
    }
    return false;
  }

  /**
   * The admin check runs before the ACL is consulted, so RS admins are granted on any path and
   * action. A null ACL raises IllegalArgumentException, which is not an RSException.
   */
  @Override
  public RSACLVote vote(RSWorkspaceACL aWorkspaceACL, RSACLPath aPath, RSACLUser aUser, RSACLAction aAction) throws RSException
  {
    if( aWorkspaceACL == null )
    { throw new IllegalArgumentException("no workspace acl"); }
    if( hasACLUserAdminRole(aUser) )
    { return RSACLVote.GRANTED; }
    return aWorkspaceACL.getACLContext().vote(aPath, aUser, aAction);
  }

  /**
   * The principal's string form is treated as an email. For a principal whose email has no user,
   * the ID becomes "anonymous" but the authentication is kept, so an admin authority on it still
   * grants access in vote.
   */
  @Override
  public RSACLUser getCurrentUser() throws RSException
  {
    // try to get current user
    SecurityContext ctx = SecurityContextHolder.getContext();
    Authentication auth = ctx.getAuthentication();
    
    RSACLUser user = null;
    if( auth != null && auth.getPrincipal() != null )
    {
      String email = String.valueOf(auth.getPrincipal());
      RSUser foreign = userService.getByEmail(email);
      user = new RSACLUser().id( foreign != null ? foreign.getID() : ANONYMOUS_USER ).authentication( auth );
    }
    else
    {
      // unable to find a user -> set them anonymous
      user = new RSACLUser().id(ANONYMOUS_USER);
    }
    return user;
  }

  /**
   * Checks on behalf of whoever the security context currently holds.
   */
  @Override
  public void checkAccess( String aWorkspace, RSACLPath aPath, RSACLAction aAction ) throws RSException
  {
    // default -> get current user
    this.checkAccess(aWorkspace, aPath, getCurrentUser(), aAction);
  }

  /**
   * Any vote other than GRANTED is a denial. The {{user}}, {{action}} and {{path}} placeholders
   * are filled through the add calls, and the denial is logged before it is thrown.
   */
  @Override
  public void checkAccess( String aWorkspace, RSACLPath aPath, RSACLUser aUser, RSACLAction aAction ) throws RSException
  {
    // check access
    RSWorkspaceACL acl = getByWorkspace(aWorkspace);
    RSACLVote vote = vote(acl, aPath, aUser, aAction);
    if( !RSACLVote.GRANTED.equals(vote) )
    {
      // access denied
      RSAccessDeniedException e = new RSAccessDeniedException("access denied -> user[{{user}}] action[{{action}}] path[{{path}}]" );
      e.code("rs.security.access-denied.access-check");
      e.add("user",aUser.getID());
      e.add("action",aAction.getID());
      e.add("path",aPath.getPath());
      log.warn("access denied: "+e.getMessage());
      throw e;
    }
  }
  
  /**
   * Runs the shared validation first, then enforces at most one ACL per workspace with code
   * rs.workspace-acl.double.
   */
  private void validateBeforeCreate(RSWorkspaceACL aACL) throws Exception
  {
    validate(aACL);
    // there must be only one acl for an workspace
    final RSWorkspaceACL foreignACL = aclDAO.selectByWorkspace(aACL.getWorkspace());
    if( foreignACL != null )
    { 
      RSException e=new RSException("workspace[{{workspace}}] already has an acl[{{id}}]");
      e.code("rs.workspace-acl.double");
      e.add("workspace",aACL.getWorkspace());
      e.add("id",foreignACL.getID());
      throw e;
    }
  }
  
  /**
   * Skips the duplicate-workspace check, because the ACL being updated is itself the stored ACL
   * for its workspace.
   */
  private void validateBeforeUpdate(RSWorkspaceACL aACL) throws Exception
  {
    validate(aACL);
  }
  
  /**
   * Checks run in a fixed order and the first failure is thrown: the workspace exists, then each
   * direct user, then group names are unique, then group members, then rule users.
   */
  private void validate(RSWorkspaceACL aACL) throws Exception
  {
    // check workspace
    if( workspaceDAO.selectByID(aACL.getWorkspace()) == null )
    { throw new RSUnknownEntityException("workspace", aACL.getWorkspace() ); }
    // check users
    if( aACL.getUsers() != null )
    {
      // Each direct user must be known to userService and must be neither admin nor production.
      for( String next: aACL.getUsers() )
      {
        RSUser user = userService.getByID(next);
        if( user == null )
        { throw new RSUnknownEntityException( "user", next); }
        // check unallowed system users
        if( user.isAdmin() || user.isProduction() )
        { 
          RSException e=new RSException("system user must not have workspaces");
          e.code("rs.workspace-acl.invalid.unallowed-system-user");
          throw e;
        }
      }
    }
    // check user-group-users are known in the acl
    Set<String> userGroups = new HashSet<>();
    // HashSet.add returns false on a repeat, which is how duplicate group names are detected.
    for( RSWorkspaceUserGroup next: aACL.getUserGroups())
    {
      if( !userGroups.add(next.getName()) )
      { 
        RSException e=new RSException("double user-group[{{group}}]");
        e.setCode("rs.workspace-acl.invalid.double-user-group");
        e.add("group",next.getName());
        throw e; 
      }
    }
    // A group member is accepted if it is a direct user, the name of any group in this ACL
    // including its own, or RSACLUser.ALL.
    for( RSWorkspaceUserGroup next: aACL.getUserGroups() )
    {
      for( String user: next.getUsers())
      {
        if( !aACL.getUsers().contains(user) && !userGroups.contains(user) && !RSACLUser.ALL.equals(user) )
        { 
          RSException e=new RSException("user[{{user}}] not known in workspace[{{workspace}}]");
          e.setCode("rs.workspace-acl.invalid.unknown-user");
          e.add("user",user);
          e.add("workspace",aACL.getWorkspace());
          throw e; 
        }
      }
    }
    // check rule-users are known in the acl
    for( RSWorkspaceAccessRule next: aACL.getAccessRules())
    {
      for( String user: next.getUsers())
      {
        if( !aACL.getUsers().contains(user) && !userGroups.contains(user) && !RSACLUser.ALL.equals(user) )
        { 
          RSException e=new RSException("user[{{user}}] not known in workspace[{{workspace}}]");
          e.setCode("rs.workspace-acl.invalid.unknown-user");
          e.add("user",user);
          e.add("workspace",aACL.getWorkspace());
          throw e; 
        }
      }
    }
  }

  /**
   * Removes the given user from every ACL that references them by assigning an empty workspace
   * list; no ACL itself is deleted.
   */
  @Override
  public void deleteACL( String aUser ) throws RSException
  {
    assignUserToWorkspaces(aUser, new ArrayList<>());
  }

  /**
   * Collaborators are injected through these setters and none is checked for null, so an unset one
   * fails only when first used.
   */
  public void setSystemService(SystemService aSystemService)
  {
    systemService = aSystemService;
  }

  /**
   * The manager's synchronization mode is changed before each callback registration in the write
   * methods.
   */
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
  {
    txManager = aTxManager;
  }

  public void setAclDAO(WorkspaceACLDAO aAclDAO)
  {
    aclDAO = aAclDAO;
  }

  public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO)
  {
    workspaceDAO = aWorkspaceDAO;
  }
  
  public void setUserService(UserService aUserService)
  {
    userService = aUserService;
  }
  
  public void setUserDAO(UserDAO aUserDAO)
  {
    userDAO = aUserDAO;
  }
  
  public void setProtocolWriter(ProtocolWriter aProtocolWriter)
  {
    protocolWriter = aProtocolWriter;
  }
  
  public void setAutoRepairSystemUsers(boolean aAutoRepairSystemUsers)
  {
    autoRepairSystemUsers = aAutoRepairSystemUsers;
  }
}
