/*
 * Adapts FontService results for remote callers. Each RSWorkspaceFont is turned into an RSFont
 * with toRSFont and placed in an RSEntityRemote, together with its owning workspace, which is
 * fetched from WorkspaceService and added under the workspace ID. Any access checks are those of
 * the injected fontService; this class adds none.
 */
package de.welreren.rs.workspace.service.font;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSFont;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.font.FontService;
import de.welreren.rs.workspace.api.font.FontServiceRemote;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.List;

public class FontServiceRemoteImpl extends RSAbstractService implements FontServiceRemote {

  private FontService fontService;
  private WorkspaceService workspaceService;

  //******************************************************************************************************************
  //
  // private API
  //
  //******************************************************************************************************************

  private RSEntityRemote<RSFont> getRSEntityRemote(RSWorkspaceFont aFont) throws RSException {
    // A null font yields an entity with a null object and no workspace; otherwise the workspace is
    // attached only when the font has a workspace ID.
    final RSEntityRemote<RSFont> entity = new RSEntityRemote<RSFont>();
    entity.setObject((aFont != null) ? aFont.toRSFont() : null);
    if (aFont == null) {
      return entity;
    }

    final String workspaceID = aFont.getWorkspace();
    if (workspaceID != null) {
      entity.add(workspaceID, workspaceService.getByID(workspaceID));
    }

    return entity;
  }

  //******************************************************************************************************************
  //
  // API: FontServiceRemote
  //
  //******************************************************************************************************************

  @Override
  public RSEntityRemote<RSFont> getByID(String aID) throws RSException {
    // A missing font still produces an entity, with a null object.
    final RSWorkspaceFont font = fontService.getByID(aID);
    return getRSEntityRemote(font);
  }

  @Override
  public RSEntityRemote<List<RSFont>> getByWorkspace(String aWorkspace) throws RSException {
    final RSEntityRemote<List<RSFont>> entity = new RSEntityRemote<List<RSFont>>();
    final List<RSWorkspaceFont> fonts = fontService.getByWorkspace(aWorkspace);

    // The converted list keeps the order returned by fontService.
    List<RSFont> targetFonts = new ArrayList<RSFont>();
    for (RSWorkspaceFont next : fonts) {
      targetFonts.add(next.toRSFont());
    }
    entity.setObject(targetFonts);

    // The workspace is fetched and attached only when at least one font came back, so an empty
    // result carries an empty list and no workspace entry, even if aWorkspace exists.
    if (fonts.size() > 0) {
      entity.add(aWorkspace, workspaceService.getByID(aWorkspace));
    }

    return entity;
  }

  //******************************************************************************************************************
  //
  // IoC
  //
  //******************************************************************************************************************

  public void setWorkspaceService(WorkspaceService aWorkspaceService) {
    this.workspaceService = aWorkspaceService;
  }

  public void setFontService(FontService aFontService) {
    this.fontService = aFontService;
  }

}
