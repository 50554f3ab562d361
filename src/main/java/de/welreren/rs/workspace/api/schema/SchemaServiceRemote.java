package de.welreren.rs.workspace.api.schema;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSSchema;

import java.util.List;

/**
 * Remote view of the schema service. Results are wrapped in RSEntityRemote. The workspace lookup
 * here has no phase filter. activate and deactivate set the enabled or disabled status, and unlike
 * SchemaService no exclusive lock is offered.
 */
public interface SchemaServiceRemote {
  /**
   * create a new schema
   * 
   * @param aNewSchema to be created
   * 
   * @return created schema
   * @throws RSException if create fails
   */
  RSEntityRemote<RSSchema> create(RSSchema aNewSchema) throws RSException;

  /**
   * update a schema
   * 
   * @param aSchema to be updated
   * 
   * @return schema
   * @throws RSException if update fails
   */
  RSEntityRemote<RSSchema> update(RSSchema aSchema) throws RSException;

  /**
   * get schema by id
   * 
   * @param aID uid of schema
   * 
   * @return schema
   * @throws RSException if retrieval fails
   */
  RSEntityRemote<RSSchema> getByID(String aID) throws RSException;

  /**
   * get all schemas contained in the workspace
   * 
   * @param aWorkspaceID of workspace
   * 
   * @return the schemas
   * @throws RSException if data access fails
   */
  RSEntityRemote<List<RSSchema>> getByWorkspace(String aWorkspaceID) throws RSException;

  /**
   * switch the schema to given lifecycle-phase
   * 
   * @param aID uid of schema
   * @param aTarget target phase 
   * 
   * @return the updated schema
   * @throws RSException if switching fails
   */
  RSEntityRemote<RSSchema> switchToLifecyclePhase(String aID, RSLifecyclePhase aTarget) throws RSException;

  /**
   * set status of schema to enabled
   * 
   * @param aSchemaID uid of schema 
   * 
   * @return the activated schema
   * @throws RSException if activating fails
   */
  RSEntityRemote<RSSchema> activate(String aSchemaID) throws RSException;

  /**
   * set status of schema to disabled
   * 
   * @param aSchemaID uid of schema 
   * 
   * @return the deactivated schema
   * @throws RSException if deactivating fails
   */
  RSEntityRemote<RSSchema> deactivate(String aSchemaID) throws RSException;
}
