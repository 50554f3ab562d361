/*
 * Admin operations for remote clients, delegating to AdminService and wrapping each result in an
 * RSEntityRemote envelope with extra keyed data: item types and names, online flags, workspace
 * memberships, user ACLs, or storage items. Usage graphs and navigation structures are walked
 * recursively to build an id-to-type map and an id-to-name map, where names come from probing six
 * entity services in a fixed order. Create and update calls first persist through adminService,
 * then assign memberships, then read the entity back so the client gets the stored state. Font
 * methods resolve the workspace by name and enforce unique font names per workspace. Binary
 * bundles are imported through a factory-built importer, and lock-limit failures in
 * activate/deactivate are rethrown with the list of lock owners. Every collaborator is injected
 * through a setter.
 */
package de.welreren.rs.server.service.admin;

import de.welreren.common.lock.api.RSMaxLocksNumberReachedException;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedExceptionFactory;
import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.service.bin.BinaryBundleImporter;
import de.welreren.rs.bin.service.bin.BinaryBundleImporterFactory;
import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSLinkedNode;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.server.api.admin.AdminService;
import de.welreren.rs.server.api.admin.AdminServiceRemote;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionContent;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * None of the injected collaborators is checked for null, so a method that reaches an unset
 * service fails with a NullPointerException rather than an RSException.
 */
public class AdminServiceRemoteImpl extends RSAbstractService implements AdminServiceRemote {
  /**
   * Main delegate, used for all workspace, user, font, bundle and activation work.
   */
  private AdminService adminService;
  private StorageService storageService;
  /**
   * These six entity services are read only by getEntityName, which tries them in turn to turn an
   * id into a display name.
   */
  private SchemaService schemaService;
  private SchemaRevisionService schemaRevisionService;
  private TXFormService txformService;
  private TXFormRevisionService txformRevisionService;
  private LibraryService libraryService;
  private LibraryRevisionService libraryRevisionService;
  /**
   * Produces the importer that importBinaryBundle runs for a given storage item id.
   */
  private BinaryBundleImporterFactory binaryBundleImporterFactory;
  /**
   * Builds the exception that activate and deactivate throw when the lock limit is hit, enriched
   * with the current lock owners.
   */
  private RSMaxLocksNumberReachedExceptionFactory maxLocksReachedExceptionFactory;
  
  /**
   * Passes only when the current Authentication is an RSAuthenticationToken granting the authority
   * "ROLE_RS_USER"; a null authentication, another token type, or a missing role all end in
   * "access denied".
   */
  private void checkSecurityContext() throws RSException {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if ((auth != null) && (auth instanceof RSAuthenticationToken)) {
      for (GrantedAuthority next : auth.getAuthorities()) {
        if (next.getAuthority().equals("ROLE_RS_USER")) {
          return;
        }
      }
    }
    throw new RSException("access denied");
  }
  
  /**
   * Wraps the object in a fresh envelope with no extra entries; callers add keyed entries to it
   * afterwards.
   */
  private <T> RSEntityRemote<T> getRSEntityRemote(T aObject) {
    RSEntityRemote<T> result = new RSEntityRemote<T>();
    result.setObject(aObject);
    return result;
  }
  
  @Override
  public RSEntityRemote<RSEntityUsageGraph<? extends RSEntity>> getUsageGraphByID(String aID) throws RSException {
    RSEntityUsageGraph<? extends RSEntity> graph = adminService.getUsageGraphByID(aID);
    RSEntityRemote<RSEntityUsageGraph<? extends RSEntity>> result = new RSEntityRemote<RSEntityUsageGraph<? extends RSEntity>>();
    result.setObject(graph);
    // The type map starts with the root entity, then takes both child lists; nodes already present
    // are skipped, so a node reachable from both sides is typed and descended only once.
    Map<String, String> itemTypes = new HashMap<String, String>();
    itemTypes.put(graph.getObject().getID(), getItemType(graph.getObject()));
    addItemTypesFromNodeList(graph.getLeftChildren(), itemTypes);
    addItemTypesFromNodeList(graph.getRightChildren(), itemTypes);
    // The name map holds names of ids the entities refer to (revision descriptors, bundle parts),
    // not the nodes' own names. A required lookup that fails aborts the whole call.
    Map<String, String> itemNames = new HashMap<String, String>();
    addReferencedItemNamesForObject(graph.getObject(), itemNames);
    addReferencedItemNamesForNodeList(graph.getLeftChildren(), itemNames);
    addReferencedItemNamesForNodeList(graph.getRightChildren(), itemNames);
    // Both maps travel under these two fixed keys next to the graph itself.
    result.add("itemTypes", itemTypes);
    result.add("itemNames", itemNames);
    return result;
  }
  
  @Override
  public RSEntityRemote<RSEntityNavigationStructure<? extends RSEntity>> getNavigationStructure(String aWorkspaceID) throws RSException {
    RSEntityNavigationStructure<? extends RSEntity> navigationStructure = adminService.getNavigationStructure(aWorkspaceID);
    RSEntityRemote<RSEntityNavigationStructure<? extends RSEntity>> result = new RSEntityRemote<RSEntityNavigationStructure<? extends RSEntity>>();
    result.setObject(navigationStructure);
    Map<String, String> itemTypes = new HashMap<String, String>();
    // Same two-map scheme as getUsageGraphByID, applied to the root and its three node lists
    // (txforms, libraries, schemas).
    itemTypes.put(navigationStructure.getObject().getID(), getItemType(navigationStructure.getObject()));
    addItemTypesFromNodeList(navigationStructure.getTXFormNodes(), itemTypes);
    addItemTypesFromNodeList(navigationStructure.getLibraryNodes(), itemTypes);
    addItemTypesFromNodeList(navigationStructure.getSchemaNodes(), itemTypes);
    Map<String, String> itemNames = new HashMap<String, String>();
    addReferencedItemNamesForObject(navigationStructure.getObject(), itemNames);
    addReferencedItemNamesForNodeList(navigationStructure.getTXFormNodes(), itemNames);
    addReferencedItemNamesForNodeList(navigationStructure.getLibraryNodes(), itemNames);
    addReferencedItemNamesForNodeList(navigationStructure.getSchemaNodes(), itemNames);
    result.add("itemTypes", itemTypes);
    result.add("itemNames", itemNames);
    return result;
  }
  
  /**
   * Depth-first walk over nodes and their children. There is no visited check here, so shared
   * subtrees are walked again, but addItemName and addItemNameOptional skip ids already mapped, so
   * each name is looked up at most once.
   */
  private void addReferencedItemNamesForNodeList(List<RSLinkedNode<? extends RSEntity>> aNodes, Map<String, String> aMap) throws RSException {
    for (RSLinkedNode<? extends RSEntity> node : aNodes) {
      addReferencedItemNamesForObject(node.getObject(), aMap);
      addReferencedItemNamesForNodeList(node.getChildren(), aMap);
    }
  }
  
  /**
   * A revision contributes only its descriptor, which must resolve. A production bundle's schema
   * and schema revision must resolve, while its txform, txform revision, libraries and library
   * revisions may fall back to "unknown". Any other entity type adds nothing.
   */
  private void addReferencedItemNamesForObject(RSEntity aObject, Map<String, String> aMap) throws RSException {
    if (aObject instanceof RSRevision) {
      addItemName(((RSRevision<?>) aObject).getDescriptor(), aMap);
    } else if (aObject instanceof RSProductionBundle) {
      RSProductionBundle bundle = (RSProductionBundle) aObject;
      addItemName(bundle.getSchema(), aMap);
      addItemName(bundle.getSchemaRevision(), aMap);
      addItemNameOptional(bundle.getTxform(), aMap);
      addItemNameOptional(bundle.getTxformRevision(), aMap);
      for (String libraryId : bundle.getLibraries()) {
        addItemNameOptional(libraryId, aMap);
      }
      for (String libraryRevisionId : bundle.getLibraryRevisions()) {
        addItemNameOptional(libraryRevisionId, aMap);
      }
    }
  }
  
  /**
   * Lenient lookup: a failed name resolution stores "unknown" and logs a warning instead of
   * propagating, and the "unknown" entry also prevents repeated lookups of the same id.
   */
  private void addItemNameOptional(String aId, Map<String, String> aMap) throws RSException {
    if (!aMap.containsKey(aId)) {
      try {
        aMap.put(aId, getEntityName(aId));
      } catch (RSException e) {
        aMap.put(aId, "unknown");
        log.warn("found unknown id[" + aId + "]");
      }
    }
  }

  /**
   * Strict lookup: a failed resolution throws out of the whole graph or structure call.
   */
  private void addItemName(String aId, Map<String, String> aMap) throws RSException {
    if (!aMap.containsKey(aId)) {
      aMap.put(aId, getEntityName(aId));
    }
  }
  
  /**
   * Records each node's type once by id and only descends into children the first time a node is
   * seen. For a revision node the descriptor id also gets the type of its origin. For example,
   * node r1 with RSSchemaContent and descriptor s1 yields r1 to "RSRevision" and s1 to "RSSchema".
   */
  private void addItemTypesFromNodeList(List<RSLinkedNode<? extends RSEntity>> aNodes, Map<String, String> aMap) throws RSException {
    for (RSLinkedNode<? extends RSEntity> node : aNodes) {
      String key = node.getObject().getID();
      if (!aMap.containsKey(key)) {
        aMap.put(key, getItemType(node.getObject()));
        if (node.getObject() instanceof RSRevision) {
          RSRevision<?> revision = (RSRevision<?>) node.getObject();
          // This put has no containsKey guard, so it overwrites any earlier entry for the
          // descriptor id.
          aMap.put(revision.getDescriptor(), getOriginTypeByRevision(revision));
        }
        addItemTypesFromNodeList(node.getChildren(), aMap);
      }
    }
  }
  
  /**
   * The instanceof checks run in this order and the first match wins. An unsupported type throws
   * and aborts the whole graph or structure call.
   */
  private String getItemType(RSEntity aItem) throws RSException {
    if (aItem instanceof RSTXForm) {
      return "RSTXForm";
    } else if (aItem instanceof RSLibrary) {
      return "RSLibrary";
    } else if (aItem instanceof RSSchema) {
      return "RSSchema";
    } else if (aItem instanceof RSRevision) {
      return "RSRevision";
    } else if (aItem instanceof RSProductionBundle) {
      return "RSProductionBundle";
    } else if (aItem instanceof RSWorkspace) {
      return "RSWorkspace";
    } else {
      throw new RSException("unsupported type of item id[" + aItem.getID() + "]");
    }
  }
  
  /**
   * The origin type follows from the class of the revision content, not of the revision itself.
   * Content of any other class throws.
   */
  private String getOriginTypeByRevision(RSRevision<?> aRevision) throws RSException {
    RSRevisionContent content = aRevision.getContent();
    if (content instanceof RSTXFormContent) {
      return "RSTXForm";
    } else if (content instanceof RSLibraryContent) {
      return "RSLibrary";
    } else if (content instanceof RSSchemaContent) {
      return "RSSchema";
    } else {
      throw new RSException("unsupported type of content for revision id[" + aRevision.getID() + "]");
    }
  }
  
  /**
   * Tries txform, library and schema services, then the three revision services, and returns on
   * the first non-null hit: a name for plain entities, a version for revisions. An id of a schema
   * revision therefore costs five misses before the match.
   */
  private String getEntityName(String aID) throws RSException {
    try {
      RSEntity entity = txformService.getByID(aID);
      if (entity != null) {
        return ((RSTXForm) entity).getName();
      }
      entity = libraryService.getByID(aID);
      if (entity != null) {
        return ((RSLibrary) entity).getName();
      }
      entity = schemaService.getByID(aID);
      if (entity != null) {
        return ((RSSchema) entity).getName();
      }
      entity = txformRevisionService.getByID(aID);
      if (entity != null) {
        return ((RSRevision<?>) entity).getVersion();
      }
      entity = libraryRevisionService.getByID(aID);
      if (entity != null) {
        return ((RSRevision<?>) entity).getVersion();
      }
      entity = schemaRevisionService.getByID(aID);
      if (entity != null) {
        return ((RSRevision<?>) entity).getVersion();
      }
      throw new RSException("no entity found for id[" + aID + "]");
    } catch (RSException e) {
      throw e;
    } catch (Exception e) {
      throw new RSException(e.getMessage(), e);
    }
  }
  
  @Override
  public RSEntityRemote<List<RSWorkspace>> getWorkspacesByQuery(RSWorkspaceQuery aQuery) throws RSException {
    List<RSWorkspace> workspaces = adminService.getWorkspacesByQuery(aQuery);
    RSEntityRemote<List<RSWorkspace>> result = getRSEntityRemote(workspaces);
    return result;
  }
  
  /**
   * Collects the ids of either online standard users or all online users, for contains checks
   * against user ids.
   */
  private List<String> getOnlineUserIDs(boolean aStandardUserOnly) throws RSException {
    List<String> result = new ArrayList<String>();
    List<RSUser> users = aStandardUserOnly ? adminService.getOnlineStandardUsers() : adminService.getOnlineUsers();
    for (RSUser next : users) {
      result.add(next.getID());
    }
    return result;
  }
  
  @Override
  public RSEntityRemote<RSWorkspace> getWorkspaceWithUsers(String aWorkspace) throws RSException {
    // Throws if the workspace or its ACL is missing. The online ids are fetched once before the
    // loop, not once per user.
    RSWorkspace workspace = adminService.getWorkspaceByID(aWorkspace);
    if (workspace == null) {
      throw new RSException("workspace with id[" + aWorkspace + "] not found");
    }
    RSWorkspaceACL workspaceACL = adminService.getWorkspaceACLByWorkspace(workspace.getID());
    if (workspaceACL == null) {
      throw new RSException("workspaceACL for workspace with id[" + workspace.getID() + "] not found");
    }
    RSEntityRemote<RSWorkspace> result = getRSEntityRemote(workspace);

    List<String> onlineUserIDs = getOnlineUserIDs(true);
    
    List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
    // Each ACL member must resolve as a standard user, so one dangling id fails the whole call.
    // Each entry carries the keys "user", "workspace-admin" and "online".
    for (String next : workspaceACL.getUsers()) {
      RSUser user = adminService.getStandardUserByID(next);
      if (user == null) {
        throw new RSException("user with id[" + next + "] not found");
      }
      Map<String, Object> userEntry = new HashMap<String, Object>();
      userEntry.put("user", user);
      userEntry.put("workspace-admin", workspaceACL.isWorkspaceAdmin(next));
      userEntry.put("online", onlineUserIDs.contains(user.getID()));
      users.add(userEntry);
    }
    result.add("users", users);
    return result;
  }
  
  @Override
  public RSEntityRemote<RSWorkspace> createWorkspaceWithUsers(RSWorkspace aWorkspace, List<Map<String, Object>> aUsers) throws RSException {
    // The workspace is created first, because its id is needed to assign the users.
    return updateUsersForWorkspace(adminService.createWorkspace(aWorkspace), aUsers);
  }
  
  @Override
  public RSEntityRemote<RSWorkspace> updateWorkspaceWithUsers(RSWorkspace aWorkspace, List<Map<String, Object>> aUsers) throws RSException {
    return updateUsersForWorkspace(adminService.updateWorkspace(aWorkspace), aUsers);
  }

  /**
   * Each user map becomes an RSProperties for the assignment. The result is then rebuilt through
   * getWorkspaceWithUsers so the client sees what was stored.
   */
  private RSEntityRemote<RSWorkspace> updateUsersForWorkspace(RSWorkspace aWorkspace, List<Map<String, Object>> aUsers) throws RSException {
    List<RSProperties> users = new ArrayList<RSProperties>();
    for (Map<String, Object> next : aUsers) {
      users.add(new RSProperties(next));
    }
    adminService.assignWorkspaceToUsers(aWorkspace.getID(), users);
    return getWorkspaceWithUsers(aWorkspace.getID());
  }

  /**
   * Mirror of updateUsersForWorkspace for one user. The read-back goes through
   * getUserWithWorkspaces, which resolves only standard users.
   */
  private RSEntityRemote<RSUser> updateWorkspacesForUser(RSUser aUser, List<Map<String, Object>> aWorkspaces) throws RSException {
    List<RSProperties> workspaces = new ArrayList<RSProperties>();
    for (Map<String, Object> next : aWorkspaces) {
      workspaces.add(new RSProperties(next));
    }
    adminService.assignUserToWorkspaces(aUser.getID(), workspaces);
    return getUserWithWorkspaces(aUser.getID());
  }

  @Override
  public RSEntityRemote<List<RSUser>> getUsersByQuery(RSUserQuery aQuery) throws RSException {
    List<RSUser> users = adminService.getStandardUsersByQuery(aQuery);
    RSEntityRemote<List<RSUser>> result = getRSEntityRemote(users);
    List<String> onlineUserIDs = getOnlineUserIDs(true);
    if (users != null) {
      for (RSUser next : users) {
        if (next != null) {
          Map<String, Object> userDetails = new HashMap<String, Object>();
          userDetails.put("online", onlineUserIDs.contains(next.getID()));
          result.add(next.getID(), userDetails);
        }
      }
    }
    return result;
  }
  
  @Override
  public RSEntityRemote<List<RSUser>> getOnlineUsers() throws RSException {
    return getRSEntityRemote(adminService.getOnlineUsers());
  }
  
  @Override
  public RSEntityRemote<List<RSUser>> getOnlineStandardUsers() throws RSException {
    return getRSEntityRemote(adminService.getOnlineStandardUsers());
  }
  
  @Override
  public RSEntityRemote<List<RSUser>> getUsersWithACLAndWorkspacesByQuery(RSUserQuery aQuery) throws RSException {
    // Unlike getUsersByQuery, this covers all users and checks them against all online users. Each
    // user's details hold the key "workspaces" (from the user's workspace ACLs), "user-acl" and
    // "online".
    List<RSUser> users = adminService.getUsersByQuery(aQuery);
    RSEntityRemote<List<RSUser>> result = getRSEntityRemote(users);
    List<String> onlineUserIDs = getOnlineUserIDs(false);
    if (users != null) {
      for (RSUser next : users) {
        if (next != null) {
          Map<String, Object> userDetails = new HashMap<String, Object>();
          List<Map<String, Object>> workspaces = new ArrayList<Map<String, Object>>();
          for (RSWorkspaceACL workspaceACL : adminService.getWorkspaceACLsByUser(next.getID())) {
            RSWorkspace workspace = adminService.getWorkspaceByID(workspaceACL.getWorkspace());
            // An ACL pointing at a missing workspace fails the whole query, not just that user.
            if (workspace == null) {
              throw new RSException("workspace [" + workspaceACL.getWorkspace() + "] can not be found");
            }
            Map<String, Object> workspaceEntry = new HashMap<String, Object>();
            workspaceEntry.put("workspace", workspace);
            workspaceEntry.put("workspace-admin", workspaceACL.isWorkspaceAdmin(next.getID()));
            workspaces.add(workspaceEntry);
          }
          userDetails.put("workspaces", workspaces);
          userDetails.put("user-acl", adminService.getUserACLByUser(next.getID()));
          userDetails.put("online", onlineUserIDs.contains(next.getID()));
          result.add(next.getID(), userDetails);
        }
      }
    }
    return result;
  }
  
  /**
   * The flag selects both the user lookup and the online set, so a non-standard user is found only
   * when aStandardUserOnly is false. The key "online" and the workspace list built from the user's
   * ACLs are added to the envelope.
   */
  private RSEntityRemote<RSUser> doGetUserWithWorkspaces(String aUserID, boolean aStandardUserOnly) throws RSException {
    RSUser user = aStandardUserOnly ? adminService.getStandardUserByID(aUserID) : adminService.getUserByID(aUserID); 
    if (user == null) {
      throw new RSException("user [" + aUserID + "] not found");
    }
    RSEntityRemote<RSUser> result = getRSEntityRemote(user);
    result.add("online", getOnlineUserIDs(aStandardUserOnly).contains(user.getID()));
    List<Map<String, Object>> workspaces = new ArrayList<Map<String, Object>>();
    for (RSWorkspaceACL workspaceACL : adminService.getWorkspaceACLsByUser(user.getID())) {
      RSWorkspace workspace = adminService.getWorkspaceByID(workspaceACL.getWorkspace());
      if (workspace == null) {
        throw new RSException("workspace [" + workspaceACL.getWorkspace() + "] can not be found");
      }
      Map<String, Object> workspaceEntry = new HashMap<String, Object>();
      workspaceEntry.put("workspace", workspace);
      workspaceEntry.put("workspace-admin", workspaceACL.isWorkspaceAdmin(user.getID()));
      workspaces.add(workspaceEntry);
    }
    result.add("workspaces", workspaces);
    return result;
  }
  
  @Override
  public RSEntityRemote<RSUser> getUserWithWorkspaces(String aUserID) throws RSException {
    return doGetUserWithWorkspaces(aUserID, true);
  }
  
  @Override
  public RSEntityRemote<RSUser> getUserWithWorkspacesAndACL(String aUserID) throws RSException {
    // Uses the non-standard lookup so that any user resolves, then adds the user's ACL under the
    // key "user-acl".
    RSEntityRemote<RSUser> result = doGetUserWithWorkspaces(aUserID, false);
    result.add("user-acl", adminService.getUserACLByUser(aUserID));
    return result;
  }
  
  @Override
  public RSEntityRemote<RSUser> createUserWithWorkspaces(RSUser aUser, List<Map<String, Object>> aWorkspaces) throws RSException {
    // The status from the input is copied onto the created user and saved through
    // updateStandardUser before the workspaces are assigned.
    RSUser user = adminService.createUser(aUser);
    user.setStatus(aUser.getStatus());
    return updateWorkspacesForUser(adminService.updateStandardUser(user), aWorkspaces);
  }
  
  @Override
  public RSEntityRemote<RSUser> createUserWithWorkspacesAndACL(RSUser aUser, List<Map<String, Object>> aWorkspaces, RSUserACL aACL) throws RSException {
    RSEntityRemote<RSUser> result = createUserWithWorkspaces(aUser, aWorkspaces);
    // The ACL record of the new user is looked up and its id copied into aACL, so updateUserACL
    // replaces that record. The caller's aACL object is modified.
    aACL.setID(adminService.getUserACLByUser(result.getObject().getID()).getID());
    result.add("user-acl", adminService.updateUserACL(aACL));
    return result;
  }
  
  @Override
  public RSEntityRemote<RSUser> updateUserWithWorkspaces(RSUser aUser, List<Map<String, Object>> aWorkspaces) throws RSException {
    return updateWorkspacesForUser(adminService.updateStandardUser(aUser), aWorkspaces);
  }
  
  @Override
  public RSEntityRemote<RSUser> updateUserWithWorkspacesAndACL(RSUser aUser, List<Map<String, Object>> aWorkspaces, RSUserACL aACL) throws RSException {
    RSUser user = adminService.updateUser(aUser);
    // Workspaces and the ACL are applied only for users that are neither admin nor production. For
    // those two kinds aWorkspaces and aACL are ignored, and only the user update takes effect.
    if (!user.isAdmin() && !user.isProduction()) {
      List<RSProperties> workspaces = new ArrayList<RSProperties>();
      for (Map<String, Object> next : aWorkspaces) {
        workspaces.add(new RSProperties(next));
      }
      adminService.assignUserToWorkspaces(user.getID(), workspaces);
      adminService.updateUserACL(aACL);
    }
    return getUserWithWorkspacesAndACL(user.getID());
  }
  
  @Override
  public RSEntityRemote<RSUser> resetStandardUserPassword(String aID, String aNewPassword) throws RSException {
    // The online flag is checked against the id argument, not against the returned user.
    RSEntityRemote<RSUser> result = getRSEntityRemote(adminService.resetStandardUserPassword(aID, aNewPassword));
    result.add("online", getOnlineUserIDs(true).contains(aID));
    return result;
  }
  
  @Override
  public RSEntityRemote<RSUser> resetUserPassword(String aID, String aNewPassword) throws RSException {
    RSEntityRemote<RSUser> result = getRSEntityRemote(adminService.resetUserPassword(aID, aNewPassword));
    result.add("online", getOnlineUserIDs(false).contains(aID));
    return result;
  }
  
  @Override
  public void deleteUser(String aID) throws RSException {
    adminService.deleteUser(aID);
  }
  
  @Override
  public RSEntityRemote<List<String>> getAvailableRoleNames() throws RSException {
    return getRSEntityRemote(adminService.getAllCustomRoleNames());
  }
  
  @Override
  public RSEntityRemote<List<String>> getFixRoleNames() throws RSException {
    return getRSEntityRemote(adminService.getAllBasicRoleNames());
  }
  
  @Override
  public RSEntityRemote<RSWorkspaceFont> createFont(RSWorkspaceFont aFont, String aWorkspaceName) throws RSException {
    // A new font must come without an id. The stored object is a fresh RSWorkspaceFont filled from
    // the input, so no other field of aFont is carried over.
    String fontId = aFont.getID();
    if (fontId != null) {
      throw new RSException("can't create font with non-null id [" + fontId + "]");
    }
    RSWorkspace workspace = verifyFontAndGetWorkspace(aFont, aWorkspaceName); // throws exception if something is wrong
    RSWorkspaceFont font = adminService.createFont(
        fillFont(new RSWorkspaceFont(), aFont.getName(), aFont.getDescription(), workspace.getID(),
            aFont.hasRegular(), aFont.hasBold(), aFont.hasItalic(), aFont.hasBoldItalic()));

    log.info("workspace font[" + font.getName() + "] id[" + font.getID() + "] created");
    
    return getRSEntityRemote(font);
  }
  
  @Override
  public RSEntityRemote<RSWorkspaceFont> updateFont(RSWorkspaceFont aFont, String aWorkspaceName) throws RSException {
    String fontId = aFont.getID();
    // Update needs an existing id. The stored font is loaded and its fields are overwritten by
    // fillFont, so fields fillFont doesn't set keep their stored values.
    if (fontId == null) {
      throw new RSException("can't update font with null id");
    }
    
    RSWorkspace workspace = verifyFontAndGetWorkspace(aFont, aWorkspaceName);
    if (workspace == null) {
      throw new RSException("workspace[" + aWorkspaceName + "] not found");
    }
    
    RSWorkspaceFont font = adminService.getFontByID(aFont.getID());
    if (font == null) {
      throw new RSException("font with id[" + aFont.getID() + "] not found");
    }
    
    font = adminService.updateFont(
        fillFont(font, aFont.getName(), aFont.getDescription(), workspace.getID(),
            aFont.hasRegular(), aFont.hasBold(), aFont.hasItalic(), aFont.hasBoldItalic()));
    
    log.info("workspace font[" + font.getName() + "] id[" + font.getID() + "] updated");

    return getRSEntityRemote(font);
  }
  
  /**
   * Resolves the workspace by name and rejects a same-named font unless it has the same id. On
   * create the input id is null, so any existing font with that name is rejected.
   */
  private RSWorkspace verifyFontAndGetWorkspace(RSWorkspaceFont aFont, String aWorkspaceName) throws RSException {
    RSWorkspace workspace = adminService.getWorkspaceByName(aWorkspaceName);
    if (workspace == null) {
      throw new RSException("workspace[" + aWorkspaceName + "] not found");
    }
    RSWorkspaceFont font = adminService.getFontByNameAndWorkspace(aFont.getName(), aWorkspaceName);
    if ((font != null) && !font.getID().equals(aFont.getID())) {
      throw new RSException("there's another font with same name[" + aFont.getName() + "] but other id[" + font.getID() + "] exist in workspace[" + aWorkspaceName + "]");
    }
    return workspace;
  }
  
  @Override
  public RSEntityRemote<List<RSWorkspaceFont>> getFontsByWorkspace(String aWorkspaceName) throws RSException {
    // The name is resolved to a workspace first because fonts are listed by workspace id.
    RSWorkspace workspace = adminService.getWorkspaceByName(aWorkspaceName);
    if (workspace == null) {
      throw new RSException("workspace[" + aWorkspaceName + "] not found");
    }
    List<RSWorkspaceFont> fonts = adminService.getFontsByWorkspace(workspace.getID());
    return getRSEntityRemote(fonts);
  }
  
  /**
   * Sets name, description and workspace id. Each style flag either adds that style with the value
   * "unknown" or removes it, so the font's styles match exactly the four flags given.
   */
  private RSWorkspaceFont fillFont(
      RSWorkspaceFont aFont,
      String aFontName,
      String aDescription,
      String aWorkspaceID,
      boolean aRegular,
      boolean aBold,
      boolean aItalic,
      boolean aBoldItalic) {
    aFont.setName(aFontName);
    aFont.setDescription(aDescription);
    aFont.setWorkspace(aWorkspaceID);
    if (aRegular) {
      aFont.addRegular("unknown");
    } else {
      aFont.removeRegular();
    }
    if (aBold) {
      aFont.addBold("unknown");
    } else {
      aFont.removeBold();
    }
    if (aItalic) {
      aFont.addItalic("unknown");
    } else {
      aFont.removeItalic();
    }
    if (aBoldItalic) {
      aFont.addBoldItalic("unknown");
    } else {
      aFont.removeBoldItalic();
    }
    return aFont;
  }
  
  @Override
  public RSEntityRemote<List<RSBinaryBundle>> getBinaryBundles() throws RSException {
    List<RSBinaryBundle> binaryBundles = adminService.getBinaryBundles();
    RSEntityRemote<List<RSBinaryBundle>> result = getRSEntityRemote(binaryBundles);
    // Each bundle's data locator is both the key and the storage id of the storage item added next
    // to the bundle list.
    for (RSBinaryBundle binaryBundle : binaryBundles) {
      String storageItemId = binaryBundle.getDataLocator();
      result.add(storageItemId, storageService.getByID(storageItemId));
    }
    return result;
  }
  
  @Override
  public RSEntityRemote<RSBinaryBundle> getBinaryBundle(String aBinaryBundleID) throws RSException {
    // A missing bundle throws. The bundle's storage item is attached under its data locator.
    RSBinaryBundle binaryBundle = adminService.getBinaryBundle(aBinaryBundleID);
    if (binaryBundle == null) {
      throw new RSException ("binary bundle with id[" + aBinaryBundleID + "] not found");
    }
    RSEntityRemote<RSBinaryBundle> result = getRSEntityRemote(binaryBundle);
    String storageItemId = binaryBundle.getDataLocator();
    result.add(storageItemId, storageService.getByID(storageItemId));
    return result;
  }
  
  @Override
  public RSEntityRemote<RSBinaryBundle> createBinaryBundle(String aStorageItemId) throws RSException {
    // Imports from the storage item and then creates the bundle. The result is re-read through
    // getBinaryBundle so that it includes the storage item.
    RSBinaryBundle binaryBundle = adminService.createBinaryBundle(importBinaryBundle(aStorageItemId));
    if (binaryBundle == null) {
      throw new RSException("error while creating binary bundle [" + aStorageItemId + "]");
    }
    return getBinaryBundle(binaryBundle.getID());
  }
  
  @Override
  public RSEntityRemote<RSBinaryBundle> updateBinaryBundle(String aID, String aStorageItemId) throws RSException {
    // The bundle must already exist. The freshly imported bundle takes over the old id so that
    // updateBinaryBundle replaces the stored record instead of adding one.
    RSBinaryBundle oldBundle = adminService.getBinaryBundle(aID);
    if (oldBundle == null) {
      throw new RSException("non-existing binary bundle [" + aStorageItemId + "] can't be updated");
    }
    RSBinaryBundle newBundle = importBinaryBundle(aStorageItemId);
    newBundle.setID(oldBundle.getID());
    newBundle = adminService.updateBinaryBundle(newBundle);
    if (newBundle == null) {
      throw new RSException("error while updating binary bundle [" + aStorageItemId + "]");
    }
    return getBinaryBundle(aID);
  }

  /**
   * Importer lookup and import fail with separate messages; only the import failure keeps the
   * underlying exception's message. A null import result also counts as an error.
   */
  private RSBinaryBundle importBinaryBundle(String aStorageItemId) throws RSException {
    BinaryBundleImporter importer;
    RSBinaryBundle binaryBundle = null;
    try {
      importer = binaryBundleImporterFactory.getImporter(aStorageItemId);
    } catch (Exception e) {
      throw new RSException("can't get binary bundle importer for storage item id[" + aStorageItemId + "]");
    }
    try {
      binaryBundle = importer.doImport();
    } catch (Exception e) {
      throw new RSException("error while importing binary bundle: " + e.getMessage());
    }
    if (binaryBundle == null) {
      throw new RSException("error while importing binary bundle [" + aStorageItemId + "]");
    }
    return binaryBundle;
  }
  
  @Override
  public void deleteBinaryBundle(String aID) throws RSException {
    // The existence check gives a clear error before deletion is attempted.
    RSBinaryBundle binaryBundle = adminService.getBinaryBundle(aID);
    if (binaryBundle == null) {
      throw new RSException("non-existing binary bundle [" + aID + "] can't be deleted");
    }
    adminService.deleteBinaryBundle(aID);
  }

  /**
   * Joins the owners with ", " and cuts the trailing separator. For example, ["a", "b"] builds "a,
   * b, " and returns "a, b"; an empty list returns "".
   */
  private String getLocksOwnersString(List<String> aLocksOwners) {
    StringBuffer locksOwnersString = new StringBuffer();
    for (String next : aLocksOwners) {
      locksOwnersString.append(next + ", ");
    }
    if (locksOwnersString.length() >= 2) {
      locksOwnersString.delete(locksOwnersString.length() - 2, locksOwnersString.length());
    }
    return locksOwnersString.toString();
  }

  @Override
  public RSEntityRemote<? extends RSEntity> activate(String aID) throws RSException {
    try {
      return getRSEntityRemote(adminService.activate(aID));
    } catch (RSMaxLocksNumberReachedException e) {
      List<String> locksOwners = adminService.getLocksOwners(aID);
      throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
    }
  }

  @Override
  public RSEntityRemote<? extends RSEntity> deactivate(String aID) throws RSException {
    try {
      return getRSEntityRemote(adminService.deactivate(aID));
    } catch (RSMaxLocksNumberReachedException e) {
      List<String> locksOwners = adminService.getLocksOwners(aID);
      throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
    }
  }


  /**
   * The setters below are the only way collaborators arrive; none of them validates its argument.
   */
  public void setBinaryBundleImporterFactory(BinaryBundleImporterFactory aImporterFactory) {
    this.binaryBundleImporterFactory = aImporterFactory;
  }
  
  public void setAdminService(AdminService aAdminService) {
    this.adminService = aAdminService;
  }
  
  public void setStorageService(StorageService aStorageService) {
    this.storageService = aStorageService;
  }
  
  public void setSchemaService(SchemaService aSchemaService) {
    this.schemaService = aSchemaService;
  }
  
  public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
    this.schemaRevisionService = aSchemaRevisionService;
  }
  
  public void setTxformService(TXFormService aTxformService) {
    this.txformService = aTxformService;
  }
  
  public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
    this.txformRevisionService = aTxformRevisionService;
  }
  
  public void setLibraryService(LibraryService aLibraryService) {
    this.libraryService = aLibraryService;
  }
  
  public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
    this.libraryRevisionService = aLibraryRevisionService;
  }

  public void setMaxLocksReachedExceptionFactory(RSMaxLocksNumberReachedExceptionFactory aMaxLocksReachedExceptionFactory) {
    this.maxLocksReachedExceptionFactory = aMaxLocksReachedExceptionFactory;
  }

}
