/*
 * Implements the TXForm service: it creates, renames, deletes and moves forms through lifecycle
 * phases inside serializable transactions that also roll back on RSException. Each write first
 * takes the DAO's exclusive lock, then loads and checks the stored form, writes it, and appends an
 * audit record through the protocol writer. Delete and phase switch also lock the revision
 * service, because they depend on a form's revisions. Listeners are notified only after the
 * surrounding transaction commits, by a synchronization registered on the transaction manager, so
 * a rolled-back write raises no event.
 */
package de.welreren.rs.workspace.service.txform;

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
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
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
 * default implementation of the TXForm service 
 */
@Transactional(
			readOnly = false,
			propagation = Propagation.REQUIRED,
			isolation = Isolation.SERIALIZABLE,
			rollbackFor = RSException.class
			)
public class TXFormServiceImpl extends RSService<RSTXForm> implements TXFormService {

	/**
	 * Upper bound for name length: a 100-character name passes and a 101-character name is
	 * rejected in validate.
	 */
	private static final int TXFORM_NAME_MAX_LENGTH = 100;

	/**
	 * Upper bound for description length, checked only when a description is present.
	 */
	private static final int DESCRIPTION_MAX_LENGTH = 8000;

	/**
	 * Data access for forms; it also supplies the exclusive lock that serializes every write in
	 * this class.
	 */
	private TXFormDAO                                      txformDAO;
	
	/**
	 * Used to lock revisions and to find a form's revisions before a delete or a phase change.
	 */
	private TXFormRevisionService                          txformRevisionService;
	
	private WorkspaceDAO                                   workspaceDAO;
	
	private SystemService                                  systemService;
		
	/**
	 * Shared transaction manager; each write sets its synchronization mode before registering the
	 * after-commit callback.
	 */
	private AbstractPlatformTransactionManager             txManager;
	
	private ProtocolWriter                                 protocolWriter;
	
	/**
	 * Decides which phase-to-phase moves are allowed for switchToLifecyclePhase.
	 */
	private RSWorkFlow<RSLifecyclePhase>                   phaseWorkFlow;
	
	
	/**
	 * Builds an audit entry under scope "TXFORM", keyed by the form's ID and workspace, so the
	 * form must already have its ID set.
	 */
	private RSProtocolRecord getProtocolRecord(RSTXForm aTxform, String aAction, String aMessage) throws RSException {
		RSProtocolRecord record = new RSProtocolRecord();
		record.setAction(aAction);
		record.setScope("TXFORM");
		record.setObject(aTxform.getID());
		record.setWorkspace(aTxform.getWorkspace());
		record.setMessage(aMessage);
		return record;
	}

	/**
	 * Phase-change entry whose message holds both the old and the new phase.
	 */
	private RSProtocolRecord getProtocolRecord(RSTXForm aTxform, RSLifecyclePhase aFrom, RSLifecyclePhase aTo) throws RSException {
		return getProtocolRecord(aTxform, "PHASE-CHANGE" ,"PHASE: " + aFrom + " -> " + aTo);
	}

	/**
	 * Plain action entry without a message, as used for CREATE, UPDATE and DELETE.
	 */
	private RSProtocolRecord getProtocolRecord(RSTXForm aTxform, String aAction) throws RSException {
		return getProtocolRecord(aTxform, aAction, null);
	}
	
	@Override
	public RSTXForm create(RSTXForm aTXForm) throws RSException {
		try {
			if (aTXForm == null) {
				throw new RSException("illegal null-txform").code("rs.txform.invalid");
			}
			// Taking the lock before the name check means two concurrent creates cannot both pass
			// the uniqueness test for the same name.
			txformDAO.getExclusiveLock();
			// A fresh object is built and returned rather than the argument; any ID or phase the
			// caller set is ignored, and every new form starts ACTIVE with a system-issued ID.
			final RSTXForm txform = new RSTXForm();
			txform.init();
			txform.setID(systemService.getNextID());
			txform.setWorkspace(aTXForm.getWorkspace());
			txform.setName(aTXForm.getName());
			txform.setDescription(aTXForm.getDescription());
			txform.setPhase(RSLifecyclePhase.ACTIVE);
			txform.setProperties(aTXForm.getProperties());
			// Runs after all fields are copied, so the checks see the final values, and before
			// insert, so nothing is written when a check fails.
			validateBeforeCreate(txform);
			txformDAO.insert(txform);
			protocolWriter.write(getProtocolRecord(txform, "CREATE"));
			// The callback is registered only when synchronization is active; if it is not, the
			// write still happens but no created event fires.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				// afterCompletion also runs on rollback, so the status test keeps the log line and
				// the event to committed transactions only.
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					public void afterCompletion(int aStatus) {
						if (aStatus == STATUS_COMMITTED) {
							log.info("txform[" + txform + "] created");
							fireCreated(txform);
						}
					}
				});
			}
			return txform;
		}
		catch (RSException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	@Override
	public RSTXForm update(RSTXForm aTXForm) throws RSException {
		try {
			if (aTXForm == null) {
				throw new RSException("illegal null-txform").code("rs.txform.invalid");
			}
			txformDAO.getExclusiveLock();
			// The workspace is taken from the stored copy, not from the argument, so an update
			// cannot move a form into another workspace.
			final RSTXForm loaded = txformDAO.selectByID(aTXForm.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("txform", aTXForm.getID());
			}
			// check unique name per workspace
            final RSTXForm existing = txformDAO.selectByNameAndWorkspace(aTXForm.getName(), loaded.getWorkspace());
            // The rename is accepted when the stored name is null, when the name is unchanged, or
            // when no form in the workspace has the new name. Example: renaming "A" to "B" while
            // an ACTIVE "B" exists gives rs.txform.double-name; if that "B" is in any other phase
            // it gives rs.txform.double-name.deleted.
            if (loaded.getName() == null || loaded.getName().equals(aTXForm.getName()) || existing == null) {
            	// OK
            }
            else if (RSLifecyclePhase.ACTIVE.equals(existing.getPhase())) {
            	RSException e = new RSException("txform name[{{name}}] already exists for workspace[{{workspace}}]");
            	e.code("rs.txform.double-name");
            	e.add("name",      aTXForm.getName());
            	e.add("workspace", loaded.getWorkspace());
            	throw e;
            }
            else {
            	RSException e = new RSException("action not possible - txform with similar name[{{name}}] is marked for delete");
            	e.code("rs.txform.double-name.deleted");
            	e.add("name",      aTXForm.getName());
            	throw e;
            }
            // Only name, description and properties are copied; validateBeforeUpdate then rejects
            // the edit if the stored form is not ACTIVE.
            loaded.touch();
			loaded.setName(aTXForm.getName());
			loaded.setDescription(aTXForm.getDescription());
			loaded.setProperties(aTXForm.getProperties());
			validateBeforeUpdate(loaded);
			txformDAO.update(loaded);
			protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					public void afterCompletion(int aStatus) {
						if (aStatus == STATUS_COMMITTED) {
							log.info("txform[" + loaded + "] updated");
							fireUpdated(loaded);
						}
					}
				});
			}
			return loaded;
		}
		catch (RSException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Overrides the class default with a read-only transaction; callers in this class treat a null
	 * result as "not found".
	 */
	@Transactional(
			readOnly = true,
			propagation = Propagation.REQUIRED,
			isolation = Isolation.SERIALIZABLE,
			rollbackFor = RSException.class
			)
	@Override
	public RSTXForm getByID(String aID) throws RSException {
		try {
			return txformDAO.selectByID(aID);
		}
		catch (RSException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	@Transactional(
			readOnly = true,
			propagation = Propagation.REQUIRED,
			isolation = Isolation.SERIALIZABLE,
			rollbackFor = RSException.class
			)
	@Override
	public List<RSTXForm> getByWorkspace(String aWorkspace) throws RSException {
		// Returns forms in every phase, while the remote service asks only for active phases.
		return getByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ALL_PHASES);
	}

	@Transactional(
			readOnly = true,
			propagation = Propagation.REQUIRED,
			isolation = Isolation.SERIALIZABLE,
			rollbackFor = RSException.class
			)
	@Override
	public List<RSTXForm> getByWorkspaceAndPhases(String aWorkspace, Set<RSLifecyclePhase> aPhases) throws RSException {
		try {
			return txformDAO.selectByWorkspaceAndPhases(aWorkspace, aPhases);
		}
		catch (RSException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	@Override
	public void delete(String aID) throws RSException {
		try {
			// Forms are locked before revisions here and in switchToLifecyclePhase, so both
			// methods take the two locks in the same order.
			txformDAO.getExclusiveLock();
			txformRevisionService.getExclusiveLock();
			// we can only delete inactive txforms
			final RSTXForm txform = txformDAO.selectByID(aID);
			// An unknown ID is a silent no-op: no exception, no audit record and no event.
			if (txform == null) {
				// OK
			}
			else if (!RSLifecyclePhase.INACTIVE.equals(txform.getPhase())) {
				RSException e = new RSException("txform[{{id}}] is in phase[{{phase}}] -> can't delete it");
				e.code("rs.txform.illegal-delete.invalid-phase");
				e.add("id",    aID);
				e.add("phase", txform.getPhase().toString());
				throw e;
			}
			else if (!txformRevisionService.getByTXForm(txform.getID()).isEmpty()) {
				// we can delete TXForms only with no revisions
				RSActiveReferenceException e = new RSActiveReferenceException("txform[{{id}}] has at least one revision -> can't delete it");
				e.code("rs.txform.illegal-delete.existing-child");
				e.add("id",    aID);
				throw e;
			}
			else {
				// delete txform
				txformDAO.delete(aID);
				protocolWriter.write(getProtocolRecord(txform, "DELETE"));
				txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
						public void afterCompletion(int aStatus) {
							if (aStatus == STATUS_COMMITTED) {
								log.info("txform[" + txform + "] deleted");
								fireDeleted(txform);
							}
						}
					});
				}
			}
		}
		catch (RSException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	@Override
	public RSTXForm switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
		try {
			txformDAO.getExclusiveLock();
			txformRevisionService.getExclusiveLock();
			final RSTXForm loaded = txformDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("txform", aID);
			}
			final RSLifecyclePhase loadedPhase = loaded.getPhase();
			// Whether a move is allowed comes entirely from the injected workflow; a refused move
			// throws before anything is changed.
			if (!phaseWorkFlow.existsDirectTransition(loadedPhase, aPhase)) {
				throw new RSLifecyclePhaseChangeException("txform", loaded.getID(), loadedPhase, aPhase);
			}
			// handle special case "deactivate txform when active children" - not allowed!
			if (RSLifecyclePhase.ACTIVE.equals(loadedPhase) && !RSLifecyclePhase.ACTIVE.equals(aPhase)) {
				final List<RSRevision<RSTXFormContent>> activeChildren = txformRevisionService.getByTXFormAndPhases(aID, RSLifecyclePhase.ACTIVE_PHASES);
				if (!activeChildren.isEmpty()) {
					RSException e = new RSException("txform[{{id}}] has at least one active revision[{{child}}] -> can't switch lifecycle-phase to inactive");
					e.code("rs.txform.invalid-lifecyclephase-change.active-child");
					e.add("id",    loaded.getID());
					e.add("child", activeChildren.get(0).getID());
					throw e;
				}
			}
		    // The phase is set before validation, and validate does not check the phase, so the
		    // workflow test above is the only phase rule here.
		    loaded.setPhase(aPhase);
			loaded.touch();
			validateBeforeLifecyclePhaseSwitch(loaded);
			txformDAO.update(loaded);
			// loadedPhase was captured before setPhase, so the record holds the real old phase and
			// not the new one twice.
			protocolWriter.write(getProtocolRecord(loaded, loadedPhase, aPhase));
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					public void afterCompletion(int aStatus) {
						if (aStatus == STATUS_COMMITTED) {
							log.info("txform[" + loaded + "] lifecycle phase updated " + loadedPhase + " -> " + aPhase);
							fireUpdated(loaded);
						}
					}
				});
			}
			return loaded;
		}
		catch (RSException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
		
	/**
	 * Any form with the same name in the same workspace blocks creation; only the error code
	 * differs between an ACTIVE match and a match in any other phase.
	 */
	private void validateBeforeCreate(RSTXForm aTXForm) throws Exception {
		validate(aTXForm);
		// check unique name per workspace
        final RSTXForm existing = txformDAO.selectByNameAndWorkspace(aTXForm.getName(), aTXForm.getWorkspace());
        if (existing != null) {
        	if (RSLifecyclePhase.ACTIVE.equals(existing.getPhase())) {
            	RSException e = new RSException("txform name[{{name}}] already exists for workspace[{{workspace}}]");
            	e.code("rs.txform.double-name");
            	e.add("name",      aTXForm.getName());
            	e.add("workspace", aTXForm.getWorkspace());
            	throw e;
        	}
        	else {
            	RSException e = new RSException("action not possible - txform with similar name[{{name}}] is marked for delete");
            	e.code("rs.txform.double-name.deleted");
            	e.add("name",      aTXForm.getName());
            	throw e;
        	}
        }
	}
	
	/**
	 * Field checks come first; the phase test then makes non-ACTIVE forms read-only for update.
	 */
	private void validateBeforeUpdate(RSTXForm aTXForm) throws Exception {
		validate(aTXForm);
		if (!RSLifecyclePhase.ACTIVE.equals(aTXForm.getPhase())) {
        	final RSException e = new RSException("txform[{{id}}] not editable in non-active phase");
        	e.code("rs.txform.illegal-non-active-phase-edit");
        	e.add("id", aTXForm.getID());
        	throw e;
		}
	}
	
	private void validateBeforeLifecyclePhaseSwitch(RSTXForm aTXForm) throws Exception {
		validate(aTXForm);
	}

	/**
	 * Checks run in a fixed order: null form, unknown workspace, empty name, name too long,
	 * description too long, then the whitespace rules. The first failure wins, so a null name
	 * never reaches the length test.
	 */
	private void validate(RSTXForm aTXForm) throws Exception {
		if (aTXForm == null) {
			throw new RSException("illegal null-txform").code("rs.txform.invalid");
		}
		// The workspace must exist in storage; an ID that is null or unknown fails here with
		// RSUnknownEntityException.
		if (workspaceDAO.selectByID(aTXForm.getWorkspace()) == null) {
			throw new RSUnknownEntityException("workspace", aTXForm.getWorkspace());
		}
		// name as mandatory field
		if (aTXForm.getName() == null || aTXForm.getName().length() == 0) {
			throw new RSException("txform name is empty").code("rs.txform.invalid.empty-name");
		}
		if (aTXForm.getName() != null && aTXForm.getName().length() > TXFORM_NAME_MAX_LENGTH) {
			throw new RSException("txform name[{{name}}] too long -> max[{{length}}]").code("rs.txform.invalid.too-long-name")
	      		.add("name",                                           aTXForm.getName())
	      		.add("length",  String.valueOf(TXFORM_NAME_MAX_LENGTH));
		}
		// The error message carries only the first 100 characters of the description followed by
		// "...", not the whole text.
		if (aTXForm.getDescription() != null && aTXForm.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
			throw new RSException("txform description[{{description}}] too long -> max[{{length}}]").code("rs.txform.invalid.too-long-description")
	      		.add("description",                      aTXForm.getDescription().substring(0, TXFORM_NAME_MAX_LENGTH) + "...")
	      		.add("length",  String.valueOf(DESCRIPTION_MAX_LENGTH));
		}
		// The whitespace rules themselves are defined by ValidationUtil and are applied to both
		// name and description.
		ValidationUtil.validateNoWhitespaceCharacters(aTXForm.getName());
		ValidationUtil.validateNoWhitespaceCharacters(aTXForm.getDescription());
	}	

	@Override
	public void getExclusiveLock() throws RSException {
		try {
			txformDAO.getExclusiveLock();
		}
		catch (RSException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Dependencies are injected through setters; every collaborator must be set before a write is
	 * called.
	 */
	public void setTxformDAO(TXFormDAO aTXFormDAO) {
		txformDAO = aTXFormDAO;
	}

	public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO) {
		workspaceDAO = aWorkspaceDAO;
	}

	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	public void setProtocolWriter(ProtocolWriter aProtocolWriter) {
		protocolWriter = aProtocolWriter;
	}

	public void setPhaseWorkFlow(RSWorkFlow<RSLifecyclePhase> aPhaseWorkFlow) {
		phaseWorkFlow = aPhaseWorkFlow;
	}

	public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
		txformRevisionService = aTxformRevisionService;
	}
	
}
