/*
 * Creates, updates and reads workspaces through a DAO, adds a default ACL for each new workspace
 * and fires change events only after the surrounding transaction commits. create and update first
 * take the DAO's exclusive lock and check the name rules: non-empty, at most 100 characters, no
 * whitespace and unique. They then write the row and register an afterCompletion callback that
 * logs and fires the event. Each public method passes an RSException through unchanged and wraps
 * any other Throwable in an RSException that keeps the original message and cause. The DAO, system
 * service, transaction manager and ACL service come in through setters and must all be set before
 * create runs.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class WorkspaceServiceImpl extends RSService<RSWorkspace> implements
		WorkspaceService {

	/**
	 * Longest name accepted: a 100-character name passes, while 101 characters is rejected with
	 * rs.workspace.invalid.too-long-name.
	 */
	private static final int WORKSPACE_NAME_MAX_LENGTH = 100;
	
	private WorkspaceDAO workspaceDAO;
	private SystemService systemService;
	private AbstractPlatformTransactionManager txManager;
	private WorkspaceACLService aclService;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RSWorkspace create(RSWorkspace aWorkspace) throws RSException {
		try {
			if (aWorkspace == null) {
				throw new RSException("illegal null-workspace").code("rs.workspace.invalid");	
			}

			// Taken before the ID is drawn and before the name is checked for uniqueness, so both
			// the check and the insert happen after this lock call.
			workspaceDAO.getExclusiveLock();
			RSWorkspace workspace = new RSWorkspace();
			workspace.init();
			// Only the name and properties are copied from the argument. The ID comes from the
			// system service, so any ID or other field set on the input is ignored.
			workspace.setID(systemService.getNextID());
			workspace.setName(aWorkspace.getName());
			workspace.setProperties(aWorkspace.getProperties());
			
			// Runs after the ID is assigned and before the insert, so a rejected name never
			// reaches the DAO.
			validateBeforeCreate(workspace);
			workspaceDAO.insert(workspace);
			
			// create default acl for the workspace
			RSWorkspaceACL acl = new RSWorkspaceACL();
			acl.setWorkspace(workspace.getID());
			aclService.create(acl);
			
			// Sets the synchronization mode on the injected manager. The isSynchronizationActive
			// check then decides whether the callback can be registered; when synchronization is
			// not active, no created event is fired.
			txManager.setTransactionSynchronization(
					AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
	    if (TransactionSynchronizationManager.isSynchronizationActive()) {
	    	TransactionSynchronizationManager.registerSynchronization(
	    			new TransactionSynchronizationAdapter() {
	    		@Override
	    		public void afterCompletion(int aStatus) {
	    			// Only STATUS_COMMITTED triggers the log and the event, so a rolled-back
	    			// create notifies no listeners.
	    			if (aStatus == STATUS_COMMITTED) {
	    				log.info("workspace[" + workspace + "] created");
	    				fireCreated(workspace);
	    			}
	    		}
	    	});
	    }				
			return workspace;
			
		} catch (RSException ex) {
			throw ex;
			
		} catch (Throwable aT) {
			throw new RSException(aT.getMessage(), aT);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RSWorkspace update(RSWorkspace aWorkspace) throws RSException {
		try {
			if (aWorkspace == null) {
				throw new RSException("illegal null-workspace").code("rs.workspace.invalid");	
			}

			workspaceDAO.getExclusiveLock();
			RSWorkspace loaded = workspaceDAO.selectByID(aWorkspace.getID());
			// An unknown ID raises RSUnknownEntityException. Otherwise the uniqueness lookup runs
			// only when the stored name is non-null and differs from the new one, so keeping the
			// current name never clashes with the workspace itself.
			if (loaded == null) {
				throw new RSUnknownEntityException("workspace", aWorkspace.getID());
			} else if (loaded.getName() != null && !loaded.getName().equals(aWorkspace.getName())) {
				// name change
				RSWorkspace other = workspaceDAO.selectByName(aWorkspace.getName());
				// Any other workspace already holding the new name blocks the rename. The error
				// carries that name and the other workspace's ID.
				if (other != null) {
					RSException e = new RSException(
							"workspace name[{{name}}] already exists for workspace[{{other}}]");
					e.code("rs.workspace.double-name");
					e.add("name", aWorkspace.getName());
					e.add("other", other.getID());
					throw e;
				}
			}
			// The loaded entity is the one changed and written, not the argument, so all fields
			// except name and properties keep their stored values.
			loaded.touch();
			loaded.setName(aWorkspace.getName());
			loaded.setProperties(aWorkspace.getProperties());
			
			// Checks only the name's format here (empty, length, whitespace); uniqueness was
			// already checked above for a rename.
			validateBeforeUpdate(loaded);
			workspaceDAO.update(loaded);
			
			txManager.setTransactionSynchronization(
					AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
	    if (TransactionSynchronizationManager.isSynchronizationActive()) {
	    	TransactionSynchronizationManager.registerSynchronization(
	    			new TransactionSynchronizationAdapter() {
	    		@Override
	    		public void afterCompletion(int aStatus) {
	    			// As in create, listeners hear about the update only after the transaction
	    			// commits.
	    			if (aStatus == STATUS_COMMITTED) {
	    				log.info("workspace[" + loaded + "] updated");
	    				fireUpdated(loaded);
	    			}
	    		}
	    	});
	    }				
			return loaded;
			
		} catch (RSException ex) {
			throw ex;
			
		} catch (Throwable aT) {
			throw new RSException(aT.getMessage(), aT);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSWorkspace getByID(String aID) throws RSException {
		try {
			return workspaceDAO.selectByID(aID);
		} catch (RSException ex) {
			throw ex;
		} catch (Throwable aT) {
			throw new RSException(aT.getMessage(), aT);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSWorkspace getByName(String aName) throws RSException {
		try {
			return workspaceDAO.selectByName(aName);
		} catch (RSException ex) {
			throw ex;
		} catch (Throwable aT) {
			throw new RSException(aT.getMessage(), aT);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public List<RSWorkspace> getByQuery(RSWorkspaceQuery aQuery) throws RSException {
		try {
			List<RSWorkspace> workspaces = new ArrayList<RSWorkspace>();
			// The DAO answers the query with IDs only. Each ID is loaded through getByID, and IDs
			// that load as null are left out, so the result can be shorter than the ID list.
			List<String> workspaceIDs = workspaceDAO.selectByQuery(aQuery);
			for (String next : workspaceIDs) {
				RSWorkspace workspace = getByID(next);
				if (workspace != null) { workspaces.add(workspace); }	
			}	
			return workspaces;
			
		} catch (RSException ex) {
			throw ex;
		} catch (Throwable aT) {
			throw new RSException(aT.getMessage(), aT);
		}
	}
	
	/**
	 * Checks in this order: a null argument, then a null or empty name
	 * (rs.workspace.invalid.empty-name), then a name longer than WORKSPACE_NAME_MAX_LENGTH, then
	 * whitespace via ValidationUtil. The first check that fails throws.
	 */
	private void validate(RSWorkspace aWorkspace) throws Exception {
		if (aWorkspace == null) {
			throw new RSException("illegal null-workspace").code("rs.workspace.invalid");	
		}
		
		if (aWorkspace.getName() == null || aWorkspace.getName().length() == 0) {
				throw new RSException(
						"workspace name is empty").code("rs.workspace.invalid.empty-name");
		}
		if (aWorkspace.getName() != null && aWorkspace.getName().length() > WORKSPACE_NAME_MAX_LENGTH) {
			throw new RSException("workspace name[{{name}}] too long -> max[{{length}}]").
					code("rs.workspace.invalid.too-long-name")
					.add("name", aWorkspace.getName())
					.add("length", String.valueOf(WORKSPACE_NAME_MAX_LENGTH));
		}
		ValidationUtil.validateNoWhitespaceCharacters(aWorkspace.getName());
	}

	/**
	 * Adds the name-uniqueness check that creation needs; update instead runs its own check
	 * against other workspaces before validating.
	 */
	private void validateBeforeCreate(RSWorkspace aWorkspace) throws Exception {
		validate(aWorkspace);
		// check name uniqueness
		if (workspaceDAO.selectByName(aWorkspace.getName()) != null) {
			RSException e = new RSException("workspace with name[{{name}}] already exists");
			e.code("rs.workspace.double-name");
			e.add("name", aWorkspace.getName());
			throw e;
		}
	}

	private void validateBeforeUpdate(RSWorkspace aWorkspace) throws Exception {
		validate(aWorkspace);
	}
	
	/**
	 * @param aWorkspaceDAO the workspaceDAO to set
	 */
	public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO) {
		workspaceDAO = aWorkspaceDAO;
	}

	/**
	 * @param aSystemService the service
	 */
	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}
	
	/**
	 * Set the tx-manager used to register post-commit synchronizations.
	 */
	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}
	
	/**
	 * The ACL service that create uses to store each new workspace's default ACL.
	 */
	public void setAclService(WorkspaceACLService aAclService) {
		aclService = aAclService;
	}

}
