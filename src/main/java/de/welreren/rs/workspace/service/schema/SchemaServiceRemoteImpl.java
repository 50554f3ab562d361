/*
 * Exposes the schema service to remote callers. Each call delegates to SchemaService and packs the
 * result into an RSEntityRemote together with the schema's workspace, keyed by the workspace ID,
 * so a client gets the referenced workspace in the same response. activate and deactivate add
 * shortcuts that skip the phase switch when the schema is already in the target phase.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.schema.SchemaServiceRemote;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.List;

public class SchemaServiceRemoteImpl extends RSAbstractService implements SchemaServiceRemote {

  private SchemaService schemaService;
  private WorkspaceService workspaceService;

  
  /**
   * A null schema yields an entity with a null object and no related entries, and a schema without
   * a workspace ID gets no workspace entry.
   */
  private RSEntityRemote<RSSchema> getRSEntityRemote(RSSchema aSchema) throws RSException {
    RSEntityRemote<RSSchema> entity = new RSEntityRemote<RSSchema>();
    entity.setObject(aSchema);
    if(aSchema == null) return entity;
    String workspaceID = aSchema.getWorkspace();
    if(workspaceID != null) entity.add(workspaceID, workspaceService.getByID(workspaceID));
    return entity;
  }

    
  @Override
  public RSEntityRemote<RSSchema> create(RSSchema aSchema) throws RSException {
    return getRSEntityRemote(schemaService.create(aSchema));
  }
  

  @Override
  public RSEntityRemote<RSSchema> update(RSSchema aSchema) throws RSException {
    return getRSEntityRemote(schemaService.update(aSchema));
  }
  

  @Override
  public RSEntityRemote<RSSchema> getByID(String aID) throws RSException {
    return getRSEntityRemote(schemaService.getByID(aID));
  }
  

  @Override
  public RSEntityRemote<List<RSSchema>> getByWorkspace(String aWorkspace) throws RSException {
    RSEntityRemote<List<RSSchema>> entity = new RSEntityRemote<List<RSSchema>>();
    // Only schemas in the active phases are listed. The workspace is attached only when at least
    // one schema is found, so an empty result carries no workspace.
    List<RSSchema> schemas = schemaService.getByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ACTIVE_PHASES);
    entity.setObject(schemas);
    if(schemas.size() > 0) entity.add(aWorkspace, workspaceService.getByID(aWorkspace));
    return entity;
  }
  

  @Override
  public RSEntityRemote<RSSchema> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
    return getRSEntityRemote(schemaService.switchToLifecyclePhase(aID, aPhase));
  }
  
 
  @Override
  public RSEntityRemote<RSSchema> activate(String aID) throws RSException {
    RSSchema schema = schemaService.getByID(aID);
    // An unknown ID fails here with a plain RSException, not the RSUnknownEntityException the
    // phase switch would raise.
    if(schema == null) throw new RSException("unknown schema[" + aID + "]");
    // A schema that is already ACTIVE is returned as it is, with no phase change, protocol record
    // or event, so repeated calls never ask the workflow for a transition.
    if(RSLifecyclePhase.ACTIVE.equals(schema.getPhase())) {
      return getRSEntityRemote(schema);
    } else {
      return switchToLifecyclePhase(aID, RSLifecyclePhase.ACTIVE);
    }
  }

  
  @Override
  public RSEntityRemote<RSSchema> deactivate(String aID) throws RSException {
    RSSchema schema = schemaService.getByID(aID);
    if(schema == null) throw new RSException("unknown schema[" + aID + "]");
    // Same shortcut for INACTIVE. Otherwise the switch still fails while the schema has an active
    // revision.
    if(RSLifecyclePhase.INACTIVE.equals(schema.getPhase())) {
      return getRSEntityRemote(schema );
    } else {
      return switchToLifecyclePhase(aID, RSLifecyclePhase.INACTIVE);
    }
  }

  
  /*======================================================================================
   * Spring
   ======================================================================================*/

  
  public void setWorkspaceService(WorkspaceService aWorkspaceService) {
    workspaceService = aWorkspaceService;
  }
  
  
  public void setSchemaService(SchemaService aSchemaService) {
    schemaService = aSchemaService;
  }
  

};
