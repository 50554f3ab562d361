/*
 * Manages schemas for workspaces: creating, editing, looking up, deleting and changing lifecycle
 * phases, each inside a serializable transaction. Each writing method works the same way. It takes
 * the schema DAO's exclusive lock, loads or builds the schema and validates it. It then writes the
 * schema through the DAO, appends a protocol record, and registers a callback that logs and fires
 * the matching event only after the transaction commits. Deletion and phase changes also lock and
 * query the revision and link services, so child revisions and links can block them. Any failure
 * that is not an RSException is wrapped into one, with the original as its cause.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLifecyclePhaseChangeException;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Class-wide default: each public method joins or starts a writable, serializable transaction that
 * is rolled back when an RSException escapes. The read methods below override this with
 * readOnly=true.
 */
@Transactional(readOnly=false, propagation=Propagation.REQUIRED, isolation=Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class SchemaServiceImpl extends RSService<RSSchema> implements SchemaService {

  private SchemaDAO schemaDAO;
  private SchemaRevisionService schemaRevisionService;
  private WorkspaceDAO workspaceDAO;
  private SystemService systemService;
  /**
   * Used only to restrict synchronization to SYNCHRONIZATION_ON_ACTUAL_TRANSACTION before the
   * after-commit callbacks are registered.
   */
  private AbstractPlatformTransactionManager txManager;
  private ProtocolWriter protocolWriter;
  
  /**
   * Decides which phase changes are allowed; switchToLifecyclePhase rejects any pair of phases
   * without a direct transition.
   */
  private RSWorkFlow<RSLifecyclePhase> phaseWorkFlow;
  private DocxworldLinkService docxworldLinkService;
  private ProductionBundleLinkService productionBundleLinkService;

  /**
   * Names must have 1 to 100 characters. The same number also caps the description excerpt quoted
   * in a too-long-description error.
   */
  private static final int SCHEMA_NAME_MAX_LENGTH = 100;
  private static final int DESCRIPTION_MAX_LENGTH = 8000;

  /*======================================================================================
   * protocol
   ======================================================================================*/
    
  
  private RSProtocolRecord getProtocolRecord(
    RSSchema aSchema, 
    String   aAction, 
    String   aMessage
  ) throws RSException {
    // All protocol entries of this class go through here. The scope is always SCHEMA, and the
    // object and workspace come from the schema, so the schema must already carry its ID.
    RSProtocolRecord record = new RSProtocolRecord();
    record.setAction(aAction);
    record.setScope("SCHEMA");
    record.setObject(aSchema.getID());
    record.setWorkspace(aSchema.getWorkspace());
    record.setMessage(aMessage);
    return record;
  } 
  
  private RSProtocolRecord getProtocolRecord(
    RSSchema          aSchema, 
    RSLifecyclePhase  aFrom,
    RSLifecyclePhase  aTo 
  ) throws RSException {
    StringBuilder sb = new StringBuilder();
    // If the phases print as ACTIVE and INACTIVE, the message reads "PHASE: ACTIVE -> INACTIVE",
    // recorded under the action PHASE-CHANGE.
    sb.append("PHASE: ").append(aFrom).append(" -> ").append(aTo);
    return getProtocolRecord(aSchema, "PHASE-CHANGE", sb.toString());
  }
  
  private RSProtocolRecord getProtocolRecord(
    RSSchema               aSchema, 
    String                 aAction
  ) throws RSException {
    // Used for CREATE, UPDATE and DELETE, which carry no message.
    return getProtocolRecord(aSchema, aAction, null);
  }
  
  
  /*======================================================================================
   * SchemaService
   ======================================================================================*/


  @Override
  public RSSchema create(RSSchema aSchema) throws RSException {
    try {
      // A null argument is reported as an RSException with code rs.schema.invalid rather than
      // surfacing as a NullPointerException.
      if(aSchema == null) throw new RSException("illegal null-schema").code("rs.schema.invalid");
      // The lock is held from here through the insert, so the duplicate-name lookup in
      // validateBeforeCreate and the insert both happen under it.
      schemaDAO.getExclusiveLock();
      
      // Only workspace, name, description and properties are taken from the argument. The ID comes
      // from the system service and the phase is forced to ACTIVE, so any ID or phase set by the
      // caller is ignored.
      final RSSchema schema = new RSSchema();
      schema.init();
      schema.setID(systemService.getNextID());
      schema.setWorkspace(aSchema.getWorkspace());
      schema.setName(aSchema.getName());
      schema.setDescription(aSchema.getDescription());
      
      schema.setPhase(RSLifecyclePhase.ACTIVE);
      schema.setProperties(aSchema.getProperties());
      
      // Validation runs before the insert, so a failing check writes nothing; the new ID has
      // already been drawn from the system service by then.
      validateBeforeCreate(schema);
      schemaDAO.insert(schema);
      protocolWriter.write(getProtocolRecord(schema, "CREATE"));
      // Synchronization is limited to actual transactions. If none is active, no callback is
      // registered and the created event is not fired.
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if(TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          public void afterCompletion(int aStatus) {
            // Logging and the event happen only on commit, so listeners never hear of a schema
            // whose insert was rolled back.
            if(aStatus == STATUS_COMMITTED) {
              log.info("schema[" + schema + "] created");
              fireCreated(schema);
            }
          }
        });
      }
      return schema;
    } catch(RSException ex) {
      // RSExceptions pass through unchanged; anything else, runtime errors included, is wrapped
      // with its message and cause.
      throw ex;
    } catch(Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }
  

  @Override
  public RSSchema update(RSSchema aSchema) throws RSException {
    try {
      if(aSchema == null) throw new RSException("illegal null-schema").code("rs.schema.invalid");
      schemaDAO.getExclusiveLock();
      
      // An unknown ID raises RSUnknownEntityException; update never creates a schema.
      final RSSchema loaded = schemaDAO.selectByID(aSchema.getID());
      if(loaded == null) throw new RSUnknownEntityException("schema", aSchema.getID());
      
      // The workspace cannot change through update, because both the clash lookup and the saved
      // schema use the loaded workspace.
      RSSchema existing = schemaDAO.selectByNameAndWorkspace(aSchema.getName(), loaded.getWorkspace());
      // A clash counts only when the name actually changes and another schema already holds the
      // new name. If that holder is ACTIVE the code is rs.schema.double-name; in any other phase
      // it is rs.schema.double-name.deleted.
      if(loaded.getName() != null && !loaded.getName().equals(aSchema.getName()) && existing != null) {
        if(RSLifecyclePhase.ACTIVE.equals(existing.getPhase())) {
          RSException ex = new RSException("schema name[{{name}}] already exists for workspace[{{workspace}}]");
          ex.code("rs.schema.double-name");
          ex.add("name", aSchema.getName());
          ex.add("workspace", loaded.getWorkspace());
          throw ex;
        } else {
          RSException ex = new RSException("action not possible - schema with similar name[{{name}}] is marked for delete");
          ex.code("rs.schema.double-name.deleted");
          ex.add("name", aSchema.getName());
          throw ex;
        }
      }
      
      // The loaded copy is changed, not the argument, so every field other than name, description
      // and properties keeps its stored value.
      loaded.touch();
      loaded.setName(aSchema.getName());
      loaded.setDescription(aSchema.getDescription());
      loaded.setProperties(aSchema.getProperties());
      
      // Requires the stored phase to be ACTIVE, so an inactive schema has to be switched back to
      // ACTIVE before it can be edited.
      validateBeforeUpdate(loaded);
      schemaDAO.update(loaded);
      protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if(TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          public void afterCompletion(int aStatus) {
            if(aStatus == STATUS_COMMITTED) {
              log.info("schema[" + loaded + "] updated");
              fireUpdated(loaded);
            }
          }
        });
      }
      return loaded;
    } catch(RSException ex) {
      throw ex;
    } catch(Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }
  

  @Override
  @Transactional(readOnly=true, propagation=Propagation.REQUIRED , isolation=Isolation.SERIALIZABLE, rollbackFor = RSException.class)
  public RSSchema getByID(String aID) throws RSException {
    try {
      // Passes the DAO result through unchanged; callers in this class treat a null result as an
      // unknown ID.
      return schemaDAO.selectByID(aID);
    } catch(RSException ex) {
      throw ex;
    } catch(Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  
  @Override
  @Transactional(readOnly=true, propagation=Propagation.REQUIRED , isolation=Isolation.SERIALIZABLE, rollbackFor = RSException.class)
  public List<RSSchema> getByWorkspace(String aWorkspace) throws RSException {
    // Includes every phase, inactive ones too, whereas the remote service asks for the active
    // phases only.
    return getByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ALL_PHASES);
  }


  @Override
  @Transactional(readOnly=true, propagation=Propagation.REQUIRED , isolation=Isolation.SERIALIZABLE, rollbackFor = RSException.class)
  public List<RSSchema> getByWorkspaceAndPhases(String aWorkspace, Set<RSLifecyclePhase> aPhases) throws RSException {
    try {
      return schemaDAO.selectByWorkspaceAndPhases(aWorkspace, aPhases);
    } catch(RSException ex) {
      throw ex;
    } catch(Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  
  @Override
  public void delete(String aID) throws RSException {
    try {
      // The four locks (schemas, revisions, docxworld links, production bundle links) are all
      // taken before any of them is read, so they are held during the checks and the delete below.
      schemaDAO.getExclusiveLock();
      schemaRevisionService.getExclusiveLock();
      docxworldLinkService.getExclusiveLock();
      productionBundleLinkService.getExclusiveLock();
      
      final RSSchema schema = schemaDAO.selectByID(aID);
      // An unknown ID is ignored: nothing is deleted, recorded or fired, and no exception is
      // thrown.
      if(schema != null) {
        // Checks run in order and the first failure wins. The schema must be INACTIVE, and must
        // have no revision in any phase, no docxworld link and no production bundle link. The
        // three reference failures are RSActiveReferenceExceptions.
        if(!RSLifecyclePhase.INACTIVE.equals(schema.getPhase())) {
          RSException ex = new RSException("schema[{{id}}] is in phase[{{phase}}] -> can't delete it");
          ex.code("rs.schema.illegal-delete.invalid-phase");
          ex.add("id", aID);
          ex.add("phase", schema.getPhase().toString());
          throw ex;
        } else if(!schemaRevisionService.getBySchema(schema.getID()).isEmpty()) {
          RSActiveReferenceException ex = new RSActiveReferenceException("schema[{{id}}] has at least one revision -> can't delete it");
          ex.code("rs.schema.illegal-delete.existing-child");
          ex.add("id", aID);
          throw ex;
        } else if(!docxworldLinkService.getBySchema(schema.getID()).isEmpty()) {
          RSActiveReferenceException ex = new RSActiveReferenceException("schema[{{id}}] is referenced by at least one docxworld-link -> can't delete it");
          ex.code("rs.schema.illegal-delete.existing-reference.dw-link");
          ex.add("id", aID);
          throw ex;
        } else if(!productionBundleLinkService.getBySchema(schema.getID()).isEmpty()) {
          RSActiveReferenceException ex = new RSActiveReferenceException("schema[{{id}}] is referenced by at least one productionbundle-link -> can't delete it");
          ex.code("rs.schema.illegal-delete.existing-reference.pb-link");
          ex.add("id", aID);
          throw ex;
        }
        
        // The protocol record is built from the schema loaded before the delete, so its ID and
        // workspace are still at hand.
        schemaDAO.delete(aID);
        protocolWriter.write(getProtocolRecord(schema, "DELETE"));
        txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
        if(TransactionSynchronizationManager.isSynchronizationActive()) {
          TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            public void afterCompletion(int aStatus) {
              if(aStatus == STATUS_COMMITTED) {
                log.info("schema[" + schema + "] deleted");
                fireDeleted(schema);
              }
            }
          });
        }
      }
    } catch(RSException ex) {
      throw ex;
    } catch(Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }

  
  @Override
  public RSSchema switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
    try {
      // Revisions are locked as well, because leaving ACTIVE depends on the phases of the schema's
      // revisions.
      schemaDAO.getExclusiveLock();
      schemaRevisionService.getExclusiveLock();
      
      final RSSchema loaded = schemaDAO.selectByID(aID);
      if(loaded == null) throw new RSUnknownEntityException("schema", aID);

      final RSLifecyclePhase loadedPhase = loaded.getPhase();
      // The workflow must allow a direct step from the stored phase to the requested one;
      // otherwise the exception names both phases.
      if(!phaseWorkFlow.existsDirectTransition(loadedPhase, aPhase)) 
        throw new RSLifecyclePhaseChangeException("schema", loaded.getID(), loadedPhase, aPhase);
      
      if(RSLifecyclePhase.ACTIVE.equals(loadedPhase) && !RSLifecyclePhase.ACTIVE.equals(aPhase)) {
        // leaving the active phase requires that no revision is still active
        List<RSRevision<RSSchemaContent>> activeChildren = schemaRevisionService.getBySchemaAndPhases(aID, RSLifecyclePhase.ACTIVE_PHASES); 
        // Only the first active revision is named. For example, with two active revisions the
        // error reports whichever the revision service lists first.
        if(!activeChildren.isEmpty()) {
          RSException ex = new RSException("schema[{{id}}] has at least one active revision[{{child}}] -> can't switch lifecycle-phase to inactive");
          ex.code("rs.schema.invalid-lifecyclephase-change.active-child");
          ex.add("id", loaded.getID());
          ex.add("child", activeChildren.get(0).getID());
          throw ex;
        }
      }
      
      // The old phase stays in loadedPhase so the protocol message, the log line and the callback
      // can show the step.
      loaded.setPhase(aPhase);
      loaded.touch();
      
      // Only the general checks run here, not update's ACTIVE-only rule, so an inactive schema can
      // still change phase.
      validateBeforeLifecyclePhaseSwitch(loaded);
      schemaDAO.update(loaded);
      protocolWriter.write(getProtocolRecord(loaded, loadedPhase, aPhase));
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if(TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          public void afterCompletion(int aStatus) {
            if(aStatus == STATUS_COMMITTED) {
              log.info("schema[" + loaded + "] lifecycle phase updated " + loadedPhase + " -> " + aPhase);
              // Listeners receive an ordinary updated event; a phase change has no event of its
              // own.
              fireUpdated(loaded);
            }
          }
        });
      }
      return loaded;
    } catch(RSException ex) {
      throw ex;
    } catch(Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }
  

  /*======================================================================================
   * validation
   ======================================================================================*/
  
  
  private void validateBeforeCreate(RSSchema aSchema) throws Exception {
    // Create refuses any name already held in the workspace, whatever phase the holder is in. Only
    // the error code tells an ACTIVE holder from any other.
    validate(aSchema);
    RSSchema existing = schemaDAO.selectByNameAndWorkspace(aSchema.getName(), aSchema.getWorkspace());
    if(existing != null) {
      if(RSLifecyclePhase.ACTIVE.equals(existing.getPhase())) {
        RSException ex = new RSException("schema name[{{name}}] already exists for workspace[{{workspace}}]");
        ex.code("rs.schema.double-name");
        ex.add("name", aSchema.getName());
        ex.add("workspace", aSchema.getWorkspace());
        throw ex;
      } else {
        RSException ex = new RSException("action not possible - schema with similar name[{{name}}] is marked for delete");
        ex.code("rs.schema.double-name.deleted");
        ex.add("name", aSchema.getName());
        throw ex;
      }
    }
  }


  private void validateBeforeUpdate(RSSchema aSchema) throws Exception {
    validate(aSchema);
    
    // The phase checked is the stored one, since update never copies a phase from its argument.
    if(!RSLifecyclePhase.ACTIVE.equals(aSchema.getPhase())) {
      RSException ex = new RSException("schema[{{id}}] not editable in non-active phase");
      ex.code("rs.schema.illegal-non-active-phase-edit");
      ex.add("id", aSchema.getID());
      throw ex;
    }
  }
  
  
  private void validateBeforeLifecyclePhaseSwitch(RSSchema aSchema) throws Exception {
    // Phase switches need only the general field checks.
    validate(aSchema);
  }
  
  
  private void validate(RSSchema aSchema) throws Exception {
    // Checks stop at the first failure, in this order: the workspace must exist, the name must be
    // non-empty, at most 100 characters long, and the description at most 8000; the ValidationUtil
    // checks on name and description come last.
    if(aSchema == null) throw new RSException("illegal null-schema").code("rs.schema.invalid");
    
    if(workspaceDAO.selectByID(aSchema.getWorkspace()) == null)
      throw new RSUnknownEntityException("workspace", aSchema.getWorkspace());
    
    if(aSchema.getName() == null || aSchema.getName().length() == 0)
      throw new RSException("schema name is empty").code("rs.schema.invalid.empty-name");
    
    // For example, a 101-character name fails with code rs.schema.invalid.too-long-name and length
    // 100 in the message.
    if(aSchema.getName() != null && aSchema.getName().length() > SCHEMA_NAME_MAX_LENGTH) 
      throw new RSException("schema name[{{name}}] too long -> max[{{length}}]")
                 .code("rs.schema.invalid.too-long-name")
                 .add("name", aSchema.getName())
                 .add("length", String.valueOf(SCHEMA_NAME_MAX_LENGTH));

    // A null description passes. An over-long one is quoted by its first 100 characters plus
    // "...", which keeps the error message short.
    if(aSchema.getDescription() != null && aSchema.getDescription().length() > DESCRIPTION_MAX_LENGTH) 
      throw new RSException("schema description[{{description}}] too long -> max[{{length}}]")
                 .code("rs.schema.invalid.too-long-description")
                 .add("description", aSchema.getDescription().substring(0, SCHEMA_NAME_MAX_LENGTH) + "...")
                 .add("length", String.valueOf(DESCRIPTION_MAX_LENGTH));
    
    ValidationUtil.validateNoWhitespaceCharacters(aSchema.getName());
    ValidationUtil.validateNoWhitespaceCharacters(aSchema.getDescription());
  }

  
  /*======================================================================================
   * RSService
   ======================================================================================*/
  
  
  @Override
  public void getExclusiveLock() throws RSException {
    try {
      // Exposes the schema DAO lock so other services can lock schemas, just as this class locks
      // the revision and link services.
      schemaDAO.getExclusiveLock();
    } catch(RSException ex) {
      throw ex;
    } catch(Throwable t) {
      throw new RSException(t.getMessage(), t);
    }
  }
  
  /*======================================================================================
   * Spring
   ======================================================================================*/

  
  public void setSchemaDAO(SchemaDAO aSchemaDAO) {
    // Spring injects all dependencies through these setters; the service methods use them without
    // null checks, so each must be set before the first call.
    schemaDAO = aSchemaDAO;
  }
  

  public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO) {
    workspaceDAO = aWorkspaceDAO;
  }
  

  public void setSystemService(SystemService aSystemService) {
    systemService = aSystemService;
  }
  
    
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }
  
  
  public void setProtocolWriter(ProtocolWriter aProtocolWriter) {
    this.protocolWriter = aProtocolWriter;
  }
  

  public void setPhaseWorkFlow(RSWorkFlow<RSLifecyclePhase> aPhaseWorkFlow) {
    this.phaseWorkFlow = aPhaseWorkFlow;
  }
  
  
  public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
    this.schemaRevisionService = aSchemaRevisionService;
  }

  
  public void setDocxworldLinkService(DocxworldLinkService aDocxworldLinkService) {
    this.docxworldLinkService = aDocxworldLinkService;
  }

  
  public void setProductionBundleLinkService(ProductionBundleLinkService aProductionBundleLinkService) {
    this.productionBundleLinkService = aProductionBundleLinkService;
  }

};
