/*
 * Wraps the library service for remote clients, packing each result into an RSEntityRemote and
 * attaching the library's workspace object keyed by its ID, so a client gets both in one response.
 * Single-library results go through getRSEntityRemote, while getByWorkspace builds its own entity
 * and only lists libraries in active phases. activate and deactivate first load the library,
 * return it unchanged when it is already in the target phase, and otherwise delegate to
 * switchToLifecyclePhase.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.LibraryServiceRemote;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.List;

/**
 * base implementation of remote-library-service<br>
 */
public class LibraryServiceRemoteImpl extends RSAbstractService implements LibraryServiceRemote
{
  //=== injected services ===
  
  private LibraryService libraryService;
  
  /**
   * Used only to look up the workspaces attached to results.
   */
  private WorkspaceService workspaceService;

  //=== functional ===
  
  /**
   * create and return post-filled remote-entity<br>
   * @param   aLibrary source library to fill into remote-entity
   * @return  filled remote-entity (with attached object-map)
   * @throws  RSException on any error
   */
  private RSEntityRemote<RSLibrary> getRSEntityRemote(RSLibrary aLibrary) throws RSException
  {
      // A null library still gives an entity, with a null object and nothing attached; this is
      // what getByID returns for an unknown ID.
      RSEntityRemote<RSLibrary> entity = new RSEntityRemote<RSLibrary>();
      entity.setObject(aLibrary);

      /* null-library -> already fill into entity */
      if (aLibrary == null)
      {
        return entity;
      }

      /* check for included workspace */
      String workspaceID = aLibrary.getWorkspace();
      if (workspaceID != null)
      {
        // The workspace is keyed by its own ID, so a client finds it through the library's
        // workspace field.
        entity.add(workspaceID, this.workspaceService.getByID(workspaceID));
      }
      
      return entity;
  }
  
  //=== main service-methods ===
  
  @Override
  public RSEntityRemote<RSLibrary> create(RSLibrary aLibrary) throws RSException
  {
    return getRSEntityRemote(this.libraryService.create(aLibrary));
  }

  @Override
  public RSEntityRemote<RSLibrary> update(RSLibrary aLibrary) throws RSException
  {
    return getRSEntityRemote(this.libraryService.update(aLibrary));
  }

  @Override
  public RSEntityRemote<RSLibrary> getByID(String aID) throws RSException
  {
    return getRSEntityRemote(this.libraryService.getByID(aID));
  }

  @Override
  public RSEntityRemote<List<RSLibrary>> getByWorkspace(String aWorkspace) throws RSException
  {
    // Unlike LibraryService.getByWorkspace, which returns all phases, this filters to
    // ACTIVE_PHASES; the workspace is attached only when at least one library is listed, so an
    // empty result carries no workspace.
    RSEntityRemote<List<RSLibrary>> entity = new RSEntityRemote<List<RSLibrary>>();

    /* we only return libraries in active phases */
    List<RSLibrary> libraries = this.libraryService.getByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ACTIVE_PHASES);
    entity.setObject(libraries);

    /* attach workspace if libraries exist */
    if (libraries.size() > 0)
    {
      entity.add(aWorkspace, this.workspaceService.getByID(aWorkspace));
    }

    return entity;
  }
  
  @Override
  public RSEntityRemote<RSLibrary> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException
  {
    return getRSEntityRemote(this.libraryService.switchToLifecyclePhase(aID, aPhase));
  }

  @Override
  public RSEntityRemote<RSLibrary> activate(String aID) throws RSException
  {
    /* load library first */
    RSLibrary library = this.libraryService.getByID(aID);
    if (library == null)
    {
      // Unlike getByID, activate treats an unknown ID as an error.
      throw new RSException("unknown library[" + aID + "]");
    }
    
    /* check ignored case */
    if (RSLifecyclePhase.ACTIVE.equals(library.getPhase()))
    {
      // Already active: returned as is, with no workflow check, protocol record or event.
      return getRSEntityRemote(library);
    }
    
    return switchToLifecyclePhase(aID, RSLifecyclePhase.ACTIVE);
  }

  @Override
  public RSEntityRemote<RSLibrary> deactivate(String aID) throws RSException
  {
    RSLibrary library = this.libraryService.getByID(aID);
    if (library == null)
    {
      throw new RSException("unknown library[" + aID + "]");
    }
    
    /* check ignored case */
    if (RSLifecyclePhase.INACTIVE.equals(library.getPhase()))
    {
      // Already inactive: returned as is; deactivating an active library can still fail inside
      // switchToLifecyclePhase if it has active revisions.
      return getRSEntityRemote(library);
    }
    
    return switchToLifecyclePhase(aID, RSLifecyclePhase.INACTIVE);
  }

  //=== setter ===
  
  public void setWorkspaceService(WorkspaceService aWorkspaceService)
  {
    this.workspaceService = aWorkspaceService;
  }

  public void setLibraryService(LibraryService aLibraryService)
  {
    this.libraryService = aLibraryService;
  }  
}
