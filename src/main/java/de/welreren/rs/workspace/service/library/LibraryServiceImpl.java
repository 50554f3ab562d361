/*
 * Transactional service that creates, updates, reads, deletes and changes the lifecycle phase of
 * libraries, each write running under serializable isolation and rolling back on RSException.
 * Every write method follows the same order: take the library DAO's exclusive lock (delete and the
 * phase switch also lock the revision service, library first), load or build the library, check
 * the rules, write through LibraryDAO, write a protocol record through ProtocolWriter, then
 * register a callback. That callback logs and fires the created, updated or deleted event only
 * once the transaction has committed. Create, update and the phase switch each reach the shared
 * rules in validate through their own wrapper. All collaborators are injected by setters.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLifecyclePhaseChangeException;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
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
 * implementation of library-service<br>
 */
@Transactional
(
    readOnly	 = false,
    propagation  = Propagation.REQUIRED,
    isolation    = Isolation.SERIALIZABLE,
    rollbackFor  = RSException.class
)
public class LibraryServiceImpl extends RSService<RSLibrary> implements LibraryService
{
  //=== data ===

  //--- static ---

  /** max length of library-name */
  private static final int LIBRARY_NAME_MAX_LENGTH = 100;
  
  /** max length of library-description */
  private static final int DESCRIPTION_MAX_LENGTH = 8000;

  //--- injected ---

  private LibraryDAO libraryDAO;

  // Used to lock revisions and to find a library's revisions, which block deletion and block
  // leaving the active phase.
  private LibraryRevisionService libraryRevisionService;

  // Only used by validate, to check that the library's workspace exists.
  private WorkspaceDAO workspaceDAO;

  // Source of the ID given to each new library.
  private SystemService systemService;

  // The write methods change this manager's synchronization setting on every call, just before
  // registering their after-commit callback.
  private AbstractPlatformTransactionManager txManager;

  // Receives the CREATE, UPDATE, DELETE and PHASE-CHANGE records written by the write methods.
  private ProtocolWriter protocolWriter;

  // Decides which phase changes switchToLifecyclePhase allows; only direct transitions count.
  private RSWorkFlow<RSLifecyclePhase> phaseWorkFlow;

  //=== helper ===

  /**
   * create and return initialized protocol-record<br>
   * @param   aLibrary source library for record
   * @param   aAction action-string for library-record
   * @param   aMessage message for protocol
   * @return  initialized protocol-record
   * @throws  RSException on any error
   */
  private RSProtocolRecord getProtocolRecord(RSLibrary aLibrary, String aAction, String aMessage) throws RSException
  {
    // Every record carries scope LIBRARY, the library's ID as object and its workspace, so
    // aLibrary must not be null.
    RSProtocolRecord record = new RSProtocolRecord();
    record.setAction(aAction);
    record.setScope("LIBRARY");
    record.setObject(aLibrary.getID());
    record.setWorkspace(aLibrary.getWorkspace());
    record.setMessage(aMessage);

    return record;
  }

  /**
   * create and return initialized protocol-record for lifecycle-phase-change<br>
   * @param   aLibrary source library for record
   * @param   aFrom old lifecycle-phase
   * @param   aTo new lifecycle-phase
   * @return  initialized protocol-record
   * @throws  RSException on any error
   */
  private RSProtocolRecord getProtocolRecord(RSLibrary aLibrary, RSLifecyclePhase aFrom, RSLifecyclePhase aTo) throws RSException
  {
    // Builds a PHASE-CHANGE record whose message joins the string forms of both phases, as in
    // PHASE: old -> new.
    return getProtocolRecord(aLibrary, "PHASE-CHANGE", "PHASE: " + aFrom + " -> " + aTo);
  }

  /**
   * create and return initialized protocol-record without message<br>
   * @param   aLibrary source library for record
   * @param   aAction action-string for library-record
   * @return  initialized protocol-record
   * @throws  RSException on any error
   */
  private RSProtocolRecord getProtocolRecord(RSLibrary aLibrary, String aAction) throws RSException
  {
    // Record with a null message, used for CREATE, UPDATE and DELETE.
    return getProtocolRecord(aLibrary, aAction, null);
  }

  //=== level s ===

  @Override
  public RSLibrary create(final RSLibrary aLibrary) throws RSException
  {
    // Any RSException passes through unchanged and every other Throwable is wrapped in one, so
    // callers and the rollbackFor rule only ever see RSException; the other public methods use the
    // same pattern.
    try
    {
      if (aLibrary == null)
      {
        // Rejected before the lock is taken.
        throw new RSException("can not create null-library");
      }

      /* always exclusive lock for library-creation */
      libraryDAO.getExclusiveLock();

      /* copy and init new library-object */
      final RSLibrary library = new RSLibrary();
      // A fresh object is filled rather than inserting the caller's, so any ID or phase set on the
      // argument is dropped and the argument itself is left as it was.
      library.init();
      // The ID always comes from the system service, never from the caller.
      library.setID(systemService.getNextID());
      library.setWorkspace(aLibrary.getWorkspace());
      library.setName(aLibrary.getName());
      library.setDescription(aLibrary.getDescription());

      /* initially always active */
      library.setPhase(RSLifecyclePhase.ACTIVE);
      library.setProperties(aLibrary.getProperties());

      /* validate */
      validateBeforeCreate(library);

      // do create
      this.libraryDAO.insert(library);

      /* protocol and event-registration */
      this.protocolWriter.write(getProtocolRecord(library, "CREATE"));
      // The mode is set to on-actual-transaction before asking whether synchronization is active;
      // the callback is only registered when it is, so without a running transaction no log line
      // or created event is emitted.
      this.txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive())
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            // Only a commit fires the event; on rollback the library was never stored, so no
            // listener hears of it.
            if (aStatus == STATUS_COMMITTED)
            {
              log.info("library[" + library + "] created");
              fireCreated(library);
            }
          }
        });
      }

      /* return new library */
      return library;

    } // try
    catch (RSException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RSException(t.getMessage(), t);
    }
  }

  // Loads the stored library under the exclusive lock and copies only name, description and
  // properties onto it, so workspace, ID and phase can't be changed here. Example: renaming LIB1
  // to LIB2 where LIB2 already exists in the workspace fails with rs.library.double-name if that
  // library is ACTIVE, otherwise with rs.library.double-name.deleted.
  @Override
  public RSLibrary update(final RSLibrary aLibrary) throws RSException
  {
    try
    {
      if (aLibrary == null)
      {
        throw new RSException("illegal null-library")
                          .code("rs.library.invalid");
      }

      /* always exclusive lock for library-update */
      libraryDAO.getExclusiveLock();

      /* load current library */
      final RSLibrary loaded = libraryDAO.selectByID(aLibrary.getID());
      if (loaded == null)
      {
        // An unknown ID is an error here, unlike delete, which returns quietly.
        throw new RSUnknownEntityException("library", aLibrary.getID());
      }

      /* check for possible new name */
      RSLibrary existing = this.libraryDAO.selectByNameAndWorkspace(aLibrary.getName(), loaded.getWorkspace());
      // The clash only counts when the name actually changes, since keeping its own name would
      // otherwise find the library itself; a stored null name skips the check.
      if (loaded.getName() != null
          && !loaded.getName().equals(aLibrary.getName())
          && existing != null)
      {
        if (RSLifecyclePhase.ACTIVE.equals(existing.getPhase()))
        {
          throw new RSException("library name[{{name}}] already exists for workspace[{{workspace}}]")
                          .code("rs.library.double-name")
                          .add("name", aLibrary.getName())
                          .add("workspace", loaded.getWorkspace());
        }
        else
        {
          throw new RSException("action not possible - library with similar name[{{name}}] is marked for delete")
                          .code("rs.library.double-name.deleted")
                          .add("name", aLibrary.getName());
        }
      }

      /* copy needed properties */
      loaded.touch();
      // The copied values are checked afterwards by validateBeforeUpdate, which also refuses
      // libraries that are not ACTIVE, so an inactive library can't be edited through this method.
      loaded.setName(aLibrary.getName());
      loaded.setDescription(aLibrary.getDescription());
      loaded.setProperties(aLibrary.getProperties());

      /* validate */
      this.validateBeforeUpdate(loaded);

      // do update
      this.libraryDAO.update(loaded);

      /* protocol and event-registration */
      this.protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
      // Same after-commit registration as in create, firing the updated event instead.
      this.txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive())
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            if (aStatus == STATUS_COMMITTED)
            {
              log.info("library[" + loaded + "] updated");
              fireUpdated(loaded);
            }
          }
        });
      }

      /* return updated library */
      return loaded;
    } // try
    catch (RSException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RSException(t.getMessage(), t);
    }
  }

  // Read-only override of the class settings; returns null rather than throwing for an unknown ID,
  // which the remote service checks for in activate and deactivate.
  @Transactional
  (
      readOnly	  = true,
      propagation = Propagation.REQUIRED,
      isolation   = Isolation.SERIALIZABLE,
      rollbackFor = RSException.class
  )
  @Override
  public RSLibrary getByID(String aID) throws RSException
  {
    try
    {
      return this.libraryDAO.selectByID(aID);
    }
    catch (RSException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RSException(t.getMessage(), t);
    }
  }

  @Transactional
  (
      readOnly	  = true,
      propagation = Propagation.REQUIRED,
      isolation   = Isolation.SERIALIZABLE,
      rollbackFor = RSException.class
  )
  @Override
  public List<RSLibrary> getByWorkspace(String aWorkspace) throws RSException
  {
    // Returns libraries in every phase, inactive ones included.
    return getByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ALL_PHASES);
  }

  @Transactional
  (
      readOnly	  = true,
      propagation = Propagation.REQUIRED,
      isolation   = Isolation.SERIALIZABLE,
      rollbackFor = RSException.class
  )
  @Override
  public List<RSLibrary> getByWorkspaceAndPhases(String aWorkspace, Set<RSLifecyclePhase> aPhases) throws RSException
  {
    try
    {
      // The phase set is handed to the DAO as given.
      return this.libraryDAO.selectByWorkspaceAndPhases(aWorkspace, aPhases);
    }
    catch (RSException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RSException(t.getMessage(), t);
    }
  }

  // Deleting an unknown ID does nothing; a known library must be INACTIVE and have no revisions in
  // any phase.
  @Override
  public void delete(String aID) throws RSException
  {
    try
    {
      /* always exclusive lock for library-deletion */
      libraryDAO.getExclusiveLock();
      // The revision lock is taken after the library lock, the same order switchToLifecyclePhase
      // uses.
      this.libraryRevisionService.getExclusiveLock();

      /* load current library */
      final RSLibrary library = libraryDAO.selectByID(aID);
      if (library == null)
      {
        // Returns without a protocol record or event.
        return;
      }

      /* we only can delete inactive libraries */
      if ( ! RSLifecyclePhase.INACTIVE.equals(library.getPhase()))
      {
        throw new RSException("library[{{id}}] is in phase[{{phase}}] -> can't delete it")
                        .code("rs.library.illegal-delete.invalid-phase")
                        .add("id", aID)
                        .add("phase", library.getPhase().toString());
      }

      /* check for existing library-revisions */
      List<RSRevision<RSLibraryContent>> revisions = this.libraryRevisionService.getByLibrary(library.getID());
      // getByLibrary is not filtered by phase, so even inactive revisions block the delete; this
      // case raises RSActiveReferenceException rather than a plain RSException.
      if ( ! revisions.isEmpty())
      {
        throw new RSActiveReferenceException("library[{{id}}] has at least one revision -> can't delete it")
                        .code("rs.library.illegal-delete.existing-child")
                        .add("id", aID);
      }

      // do delete
      this.libraryDAO.delete(aID);

      /* protocol and event-registration */
      this.protocolWriter.write(getProtocolRecord(library, "DELETE"));
      // The library loaded before the delete is kept for the callback, so listeners still get its
      // data after it was removed.
      this.txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive())
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            if (aStatus == STATUS_COMMITTED)
            {
              log.info("library[" + library + "] deleted");
              fireDeleted(library);
            }
          }
        });
      }

      return;
    } // try
    catch (RSException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RSException(t.getMessage(), t);
    }
  }
  
  // Applies one workflow-checked phase change and reports it as an update.
  @Override
  public RSLibrary switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException
  {
    try
    {
      /* always exclusive lock for library-lifecycle-phase-switch */
      libraryDAO.getExclusiveLock();
      // The revision lock is also held, since the check below reads the library's revisions.
      this.libraryRevisionService.getExclusiveLock();

      /* load current library */
      final RSLibrary loaded = libraryDAO.selectByID(aID);
      if (loaded == null)
      {
        throw new RSUnknownEntityException("library", aID);
      }

      /* check for allowed state-change */
      final RSLifecyclePhase loadedPhase = loaded.getPhase();
      // The old phase was captured before setPhase so the protocol record and log can show both
      // ends; a change the workflow has no direct transition for fails with
      // RSLifecyclePhaseChangeException.
      if ( ! this.phaseWorkFlow.existsDirectTransition(loadedPhase, aPhase))
      {
        throw new RSLifecyclePhaseChangeException("library", loaded.getID(), loadedPhase, aPhase);
      }
      
      /* we need to check for existing active library-revisions for lifecycle-phase-change to inactive */
      if (RSLifecyclePhase.ACTIVE.equals(loadedPhase)
          && ! RSLifecyclePhase.ACTIVE.equals(aPhase))
      {
        /* check for existing revisions */
        List<RSRevision<RSLibraryContent>> revisions = this.libraryRevisionService.getByLibraryAndPhases(aID, RSLifecyclePhase.ACTIVE_PHASES);
        // Only leaving ACTIVE is checked; revisions in ACTIVE_PHASES block it, and the error names
        // the first one returned. Example: ACTIVE to INACTIVE with one active revision fails,
        // while INACTIVE to ACTIVE never reaches this check.
        if ( ! revisions.isEmpty() )
        {
          throw new RSException("library[{{id}}] has at least one active revision[{{child}}] -> can't switch lifecycle-phase to inactive")
                          .code("rs.library.invalid-lifecyclephase-change.active-child")
                          .add("id", loaded.getID())
                          .add("child", revisions.get(0).getID());
        }
      }

      /* do lifecycle-phase-change */
      loaded.setPhase(aPhase);
      // Validation runs after the new phase is set, but validateBeforeLifecyclePhaseSwitch only
      // applies the common rules, so the ACTIVE-only rule of update does not block a switch to
      // INACTIVE.
      loaded.touch();

      /* validate */
      this.validateBeforeLifecyclePhaseSwitch(loaded);

      // do update
      this.libraryDAO.update(loaded);

      /* protocol and event-registration */
      this.protocolWriter.write(getProtocolRecord(loaded, loadedPhase, aPhase));
      // Registered like the other writes, but it fires the updated event, so listeners see a phase
      // change as an update.
      this.txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive())
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion(int aStatus)
          {
            if (aStatus == STATUS_COMMITTED)
            {
              log.info("library[" + loaded + "] lifecycle phase updated " + loadedPhase + " -> " + aPhase);
              fireUpdated(loaded);
            }
          }
        });
      }

      /* return updated library */
      return loaded;
    } // try
    catch (RSException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RSException(t.getMessage(), t);
    }
  }

  /**
   * validate library before create<br>
   * @param   aLibrary library to validate
   * @throws  Exception on any error
   */
  private void validateBeforeCreate(final RSLibrary aLibrary) throws Exception
  {
    /* standard validation checks */
    validate(aLibrary);
    
    /* check for existing library with same name */
    RSLibrary existing = this.libraryDAO.selectByNameAndWorkspace(aLibrary.getName(), aLibrary.getWorkspace());
    // Any library with the same name in the workspace blocks creation; an ACTIVE one gives
    // rs.library.double-name, one in any other phase gives rs.library.double-name.deleted.
    if (existing != null)
    {
      if (RSLifecyclePhase.ACTIVE.equals(existing.getPhase()))
      {
        throw new RSException("library name[{{name}}] already exists for workspace[{{workspace}}]")
                        .code("rs.library.double-name")
                        .add("name", aLibrary.getName())
                        .add("workspace", aLibrary.getWorkspace());
      }
      else
      {
        throw new RSException("action not possible - library with similar name[{{name}}] is marked for delete")
                        .code("rs.library.double-name.deleted")
                        .add("name", aLibrary.getName());
      }
    }
  }

  /**
   * validation before update of library<br>
   * @param   aLibrary library to validate
   * @throws  Exception on any error
   */
  private void validateBeforeUpdate(final RSLibrary aLibrary) throws Exception
  {
    /* standard validation checks */
    validate(aLibrary);

    /* we only allow library-edit for active libraries */
    if ( ! RSLifecyclePhase.ACTIVE.equals(aLibrary.getPhase()))
    {
      // Update reaches this check after copying the new values, so an inactive library is refused
      // even when only its description changes.
      throw new RSException("library[{{id}}] not editable in non-active phase")
                      .code("rs.library.illegal-non-active-phase-edit")
                      .add("id", aLibrary.getID());
    }
  }

  /**
   * validation before switching of lifecycle-phase of library<br>
   * @param   aLibrary library to validate
   * @throws  Exception on any error
   */
  private void validateBeforeLifecyclePhaseSwitch(final RSLibrary aLibrary) throws Exception
  {
    /* standard validation checks */
    validate(aLibrary);
  }

  /**
   * validate specified library<br>
   * <br>
   * rules for validation:<br>
   * - library needs valid workspace<br>
   * - name of library must not be empty<br>
   * - max length of name and description<br>
   * - no whitespace character in name or description<br>
   * <br>
   * @param   aLibrary to validate
   * @throws  Exception on any error
   */
  private void validate(final RSLibrary aLibrary) throws Exception
  {
    /* illegal null library is an internal error */
    if (aLibrary == null)
    {
      // Null is checked here as well because all three wrappers call validate directly.
      throw new RSException("illegal null-library")
                      .code("rs.library.invalid");
    }

    /* check workspace */
    if (this.workspaceDAO.selectByID(aLibrary.getWorkspace()) == null)
    {
      // The workspace must exist in the workspace DAO; a null workspace ID is passed to the DAO as
      // is.
      throw new RSUnknownEntityException("workspace", aLibrary.getWorkspace());
    }
    
    /* name not empty */
    if (aLibrary.getName() == null || aLibrary.getName().length() == 0)
    {
      // Both a null and an empty name fail.
      throw new RSException("library name is empty")
                      .code("rs.library.invalid.empty-name");
    }
    
    /* name and description length */
    if (aLibrary.getName() != null && aLibrary.getName().length() > LIBRARY_NAME_MAX_LENGTH)
    {
      // Example: a 101-character name fails and reports length 100; exactly 100 characters passes.
      throw new RSException("library name[{{name}}] too long -> max[{{length}}]")
                      .code("rs.library.invalid.too-long-name")
                      .add("name",   aLibrary.getName())
                      .add("length", String.valueOf(LIBRARY_NAME_MAX_LENGTH));
    }
    
    // A null description is allowed; one longer than 8000 characters fails, and the message only
    // carries its first 100 characters followed by three dots.
    if (aLibrary.getDescription() != null && aLibrary.getDescription().length() > DESCRIPTION_MAX_LENGTH)
    {
      throw new RSException("library description[{{description}}] too long -> max[{{length}}]")
                      .code("rs.library.invalid.too-long-description")
                      .add("description", aLibrary.getDescription().substring(0, LIBRARY_NAME_MAX_LENGTH) + "...")
                      .add("length",      String.valueOf(DESCRIPTION_MAX_LENGTH));
    }

    /* check for whitespace character */
    ValidationUtil.validateNoWhitespaceCharacters(aLibrary.getName());
    // Name and description go through the same utility check; the description may still be null at
    // this point.
    ValidationUtil.validateNoWhitespaceCharacters(aLibrary.getDescription());
  }

  @Override
  public void getExclusiveLock() throws RSException
  {
    try
    {
      // Lets other services take the library DAO's exclusive lock; with REQUIRED propagation it
      // joins the caller's transaction if one is running.
      this.libraryDAO.getExclusiveLock();
    }
    catch (RSException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new RSException(t.getMessage(), t);
    }
  }

  //=== setter ===

  public void setLibraryDAO(LibraryDAO aLibraryDAO)
  {
    // None of the setters checks its argument; a method that uses a field before it is set fails
    // with a NullPointerException, which the catch blocks wrap in RSException.
    this.libraryDAO = aLibraryDAO;
  }
  
  public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO)
  {
    this.workspaceDAO = aWorkspaceDAO;
  }

  public void setSystemService(SystemService aSystemService)
  {
    this.systemService = aSystemService;
  }

  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
  {
    this.txManager = aTxManager;
  }

  public void setProtocolWriter(ProtocolWriter aProtocolWriter)
  {
    this.protocolWriter = aProtocolWriter;
  }

  public void setPhaseWorkFlow(RSWorkFlow<RSLifecyclePhase> aPhaseWorkFlow)
  {
    this.phaseWorkFlow = aPhaseWorkFlow;
  }

  // Needed by delete and switchToLifecyclePhase for locking and revision lookups.
  public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService)
  {
    this.libraryRevisionService = aLibraryRevisionService;
  }
}
