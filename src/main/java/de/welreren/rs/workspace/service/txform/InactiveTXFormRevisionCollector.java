/*
 * Deletes INACTIVE TX form revisions that were last updated longer ago than expireTime. run
 * switches the thread to the system authentication and reads the workspace IDs in a separate
 * read-only transaction. It then walks every TX form of each workspace, and for each form every
 * inactive revision, deleting the expired ones through the revision service. The caller's
 * authentication is restored at the end. A failed delete only skips that revision, but an error
 * while listing workspaces, forms or revisions ends the whole pass. The DAO, both services and the
 * transaction manager must be set before run.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class InactiveTXFormRevisionCollector extends RSAbstractService {
	private WorkspaceDAO workspaceDAO;
	private TXFormService txformService;
	private TXFormRevisionService txformRevisionService;
	private AbstractPlatformTransactionManager txManager;
	/**
	 * The default is 86,400,000 ms (one day); setExpireTime overrides it.
	 */
	private long expireTime=24L*60L*60L*1000L;
	
	/**
	 * The workspace IDs are read in a new, serializable, read-only transaction that is committed
	 * before the deletion loop begins. Any failure rolls back and is rethrown to run.
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getWorkspaces() throws Throwable {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        def.setIsolationLevel( Isolation.SERIALIZABLE.value() );
        def.setReadOnly(true); 
        TransactionStatus status = txManager.getTransaction(def);
        try {
        	List<String> workspaces = workspaceDAO.selectAll();
        	txManager.commit(status);
        	return workspaces;
		}catch (Throwable t) {
        	txManager.rollback(status);
        	throw t;
		}			
	}
	
	public void run() {
		log.debug("inactive txform-revisions collector runs...");
		// Kept so the finally block can restore the caller's authentication, even when it was
		// null.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		try {
			SecurityContextHolder.getContext().setAuthentication( RSAuthenticationToken.getSystemAuthenticationToken() );
			
			for (String workspace:getWorkspaces()) {
				// All forms are listed whatever their phase, so inactive revisions of active forms
				// are found as well.
				List<RSTXForm> txformList = txformService.getByWorkspace(workspace);
				for (RSTXForm txform:txformList) {
					// This call sits outside the per-revision try, so an exception here is not
					// handled per form and ends the pass through the outer catch.
					List<RSRevision<RSTXFormContent>> revisionList = txformRevisionService.getByTXFormAndPhases(txform.getID(), CoreUtil.toSet(new RSLifecyclePhase[]{RSLifecyclePhase.INACTIVE}) );
					for (RSRevision<RSTXFormContent> revision:revisionList) {
						try {
							// With expireTime set to 3,600,000 ms, a revision updated two hours
							// ago passes the test (now > updated + 1h), while one updated thirty
							// minutes ago is kept. Null entries are skipped.
							if (revision!=null&&System.currentTimeMillis()>revision.getUpdated().getTime()+expireTime) {
								log.info("inactive txform-revision[" + revision.getID() + "] detected -> try to delete");
								txformRevisionService.delete( revision.getID() );
								log.info("txform-revision[" + revision.getID() + "] deleted");
							}
						}catch (RSActiveReferenceException re) {
							// ignore
						}catch (Exception e) {
							// Logged and skipped. A revision that is still referenced raises
							// RSActiveReferenceException instead, which is ignored without a log
							// entry.
							log.warn("can not delete txform-revision[" + revision.getID() + "]: " + e.getMessage());
						}
					}						
				}					
			}				
		}catch (Throwable t) {
			// No Throwable leaves run; the rest of this pass is skipped.
			log.error("can not collect inactive txform-revisions", t);
		}finally {
			// Runs on every path, so the system authentication never outlives the pass.
			SecurityContextHolder.getContext().setAuthentication(auth);
		}
	}

	public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO) {
		workspaceDAO = aWorkspaceDAO;
	}

	public void setTxformService(TXFormService aTxformService) {
		txformService = aTxformService;
	}
	
	public void setTxformRevisionService(
			TXFormRevisionService aTxformRevisionService) {
		txformRevisionService = aTxformRevisionService;
	}

	public void setTransactionManager(
			AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	public void setExpireTime(long aExpireTime) {
		expireTime = aExpireTime;
	}
	
}
