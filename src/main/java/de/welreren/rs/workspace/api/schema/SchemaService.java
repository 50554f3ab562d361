package de.welreren.rs.workspace.api.schema;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.service.WorkspaceObjectService;

import java.util.List;
import java.util.Set;

/**
 * Schema service on top of the generic workspace object service. It adds a lookup by workspace
 * restricted to lifecycle phases, a lifecycle switch and a service-wide exclusive lock.
 */
public interface SchemaService extends WorkspaceObjectService<RSSchema> {
  /**
   * get all schemas contained in the workspace matching the given phases
   * 
   * @param aWorkspaceID of workspace
   * @param aPhases lifecycle phases
   * 
   * @return the schemas
   * @throws RSException if data access fails
   */
  public List<RSSchema> getByWorkspaceAndPhases(String aWorkspaceID, Set<RSLifecyclePhase> aPhases) throws RSException;

  /**
   * switch the schema to given lifecycle-phase
   * 
   * @param aID uid of schema
   * @param aTarget target phase 
   * 
   * @return the updated schema
   * @throws RSException if switching fails
   */
  public RSSchema switchToLifecyclePhase(String aID, RSLifecyclePhase aTarget) throws RSException;

  /**
   * get the exclusive lock for the service
   * 
   * @throws RSException if lock fails
   */
  void getExclusiveLock() throws RSException;
}
