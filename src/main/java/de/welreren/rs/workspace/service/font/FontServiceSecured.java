/*
 * Guards another FontService with workspace ACL checks before or after delegating to it. Single
 * reads load the font from the target first and then check READ on its ACL path. List reads drop
 * each font whose READ vote is not GRANTED. Create checks CREATE on the submitted font's path,
 * update checks UPDATE on the stored font before handing on, and delete is refused outright.
 */
package de.welreren.rs.workspace.service.font;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.font.FontService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;

public class FontServiceSecured implements FontService {

  /**
   * The wrapped service that does the actual work; every permitted call ends there.
   */
  private FontService target;

  private WorkspaceACLService workspaceACLService;
  private ACLPathBuilder aclPathBuilder;

  // *******************************************************************************************************************
  //
  // private API
  //
  // *******************************************************************************************************************

  private RSWorkspaceACL getWorkspaceACL(String aWorkspaceID) throws RSException {
    // A workspace without an ACL raises an error with code rs.workspace-acl.unknown instead of
    // being treated as open or closed.
    final RSWorkspaceACL acl = workspaceACLService.getByWorkspace(aWorkspaceID);
    if (acl == null) {
      RSException e = new RSException("no workspace-acl for workspace[{{workspace}}]");
      e.code("rs.workspace-acl.unknown");
      e.add("workspace", aWorkspaceID);
      throw e;
    }
    return acl;
  }

  private List<RSWorkspaceFont> filter(List<RSWorkspaceFont> aList) throws RSException {
    List<RSWorkspaceFont> list = new ArrayList<RSWorkspaceFont>();
    // Null or empty input returns a new empty list without calling the ACL service.
    if (aList == null || aList.isEmpty()) {
      // nothing to do - leave empty
      return list;
    }

    // elements are from the same workspace
    final String workspaceID = aList.get(0).getWorkspace();
    // The first font's workspace serves for the whole list, so every font is voted against that
    // one ACL.
    final RSWorkspaceACL workspaceACL = getWorkspaceACL(workspaceID);

    // The user and the action are fixed once for the loop; each font gets its own path and vote.
    final RSACLUser user = workspaceACLService.getCurrentUser();
    final RSACLAction action = RSACLAction.READ;

    for (RSWorkspaceFont next : aList) {
      RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(next));

      final RSACLVote vote = workspaceACLService.vote(workspaceACL, path, user, action);
      // Only GRANTED keeps a font; any other vote drops it silently, so the caller may get fewer
      // fonts, or an empty list, without an error.
      if (RSACLVote.GRANTED.equals(vote)) {
        list.add(next);
      }
    }

    return list;
  }

  // *******************************************************************************************************************
  //
  // API: FontService
  //
  // *******************************************************************************************************************

  @Override
  public RSWorkspaceFont getByID(String aID) throws RSException {
    final RSWorkspaceFont font = target.getByID(aID);
    if (font == null) {
      return null;
    }

    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(font));
    // The font is returned only if checkAccess returns normally; an unknown ID returns null
    // without any check.
    workspaceACLService.checkAccess(font.getWorkspace(), path, RSACLAction.READ);

    return font;
  }

  @Override
  public RSWorkspaceFont getByNameAndWorkspace(String aName, String aWorkspace) throws RSException {
    final RSWorkspaceFont font = target.getByNameAndWorkspace(aName, aWorkspace);
    if (font == null) {
      return null;
    }

    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(font));
    workspaceACLService.checkAccess(font.getWorkspace(), path, RSACLAction.READ);

    return font;
  }

  @Override
  public List<RSWorkspaceFont> getByWorkspace(String aWorkspace) throws RSException {
    // The list is filtered per font rather than checked once for the workspace.
    return filter(target.getByWorkspace(aWorkspace));
  }

  @Override
  public RSWorkspaceFont create(RSWorkspaceFont aFont) throws RSException {
    if (aFont == null) {
      // A null font is reported as access denied before the target is reached.
      throw new RSAccessDeniedException("access denied -> illegal null-font");
    }

    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(aFont));
    // Permission is judged on the workspace and path of the font as submitted, before anything is
    // stored.
    workspaceACLService.checkAccess(aFont.getWorkspace(), path, RSACLAction.CREATE);

    return target.create(aFont);
  }

  @Override
  public RSWorkspaceFont update(RSWorkspaceFont aFont) throws RSException {
    if (aFont == null) {
      throw new RSAccessDeniedException("access denied -> illegal null-font");
    }

    // The stored font, not aFont, supplies the workspace and path, so a changed workspace field in
    // aFont does not change which ACL decides.
    RSWorkspaceFont loaded = target.getByID(aFont.getID());
    if (loaded == null) {
      // An unknown ID is reported as access denied, with code
      // rs.security.access-denied.unknown-font, before the target's update runs.
      throw new RSAccessDeniedException("access denied -> unknown font[{{font}}]")
        .code("rs.security.access-denied.unknown-font")
        .add("font", aFont.getID());
    }

    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(loaded));
    workspaceACLService.checkAccess(loaded.getWorkspace(), path, RSACLAction.UPDATE);

    return target.update(aFont);
  }

  @Override
  public void delete(final String aID) throws RSException {
    // Deletion is never passed on to the target through this wrapper.
    throw new RSException("unsupported method call");
  }

  // *******************************************************************************************************************
  //
  // IoC
  //
  // *******************************************************************************************************************

  public void setTarget(FontService aTarget) {
    // All three collaborators must be injected before use; none is null-checked.
    this.target = aTarget;
  }

  public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
    this.workspaceACLService = aWorkspaceACLService;
  }

  public void setAclPathBuilder(ACLPathBuilder aAclPathBuilder) {
    this.aclPathBuilder = aAclPathBuilder;
  }

}
