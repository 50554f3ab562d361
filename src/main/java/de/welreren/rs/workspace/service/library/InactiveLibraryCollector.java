/*
 * A periodic job that deletes libraries left in the INACTIVE phase for longer than expireTime. run
 * first reads the list of workspaces in its own short read-only transaction. It then fetches each
 * workspace's inactive libraries under the system authentication and deletes every one whose last
 * update is older than the limit. A failure on one library is logged and skipped, a failure while
 * listing ends the run, and the thread's earlier authentication is restored in every case.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * removes libraries that are stay inactive for at least <code>expireTime</code> ms,<br/>
 * sample beandefinition:<br/>
<pre>
  &lt;!-- collector bean: --&gt;
  &lt;bean id="collector" class="InactiveLibraryCollector"
    p:workspaceDAO-ref="workspaceDAO"
    p:libraryService-ref="libraryService"
    p:transactionManager-ref="transactionManager"
    p:expireTime-value="600000"/&gt;
  
  &lt;bean class="org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean"
    p:targetObject-ref="collector"
    p:targetMethod-value="run"
    p:shouldRecover-value="true"
    /&gt;
  
  &lt;bean class="TrustedCronTriggerBean"
    p:jobDetail-ref="jobDetail"
    p:group-value="cleanup"
    p:cronExpression-value="10 0/1 * * * ?"
    /&gt;
</pre>
 *
 */
public class InactiveLibraryCollector extends RSAbstractService {
  private WorkspaceDAO workspaceDAO;
  private LibraryService libraryService;
  private AbstractPlatformTransactionManager txManager;
  /**
   * Age limit in milliseconds, compared against each library's last update time; the default is
   * 86,400,000 ms.
   */
  private long expireTime = 1000 * 60 * 60 * 24; // one day

  /**
   * Runs selectAll in a new, serializable, read-only transaction that commits before any deletion
   * starts, so the list does not depend on any surrounding transaction. Any throwable rolls the
   * transaction back and is rethrown to run.
   */
  protected List<String> getWorkspaces() throws Throwable {
    final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);
    final TransactionStatus status = txManager.getTransaction(def);
    try {
      final List<String> workspaces = workspaceDAO.selectAll();
      txManager.commit(status);
      return workspaces;
    } catch (Throwable t) {
      txManager.rollback(status);
      throw t;
    }
  }
  
  public void run() {
    log.debug("inactive libraries collector runs...");
    // Saves the thread's current authentication, so the finally block can put it back after the
    // system token has been used.
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      for (String workspace : getWorkspaces()) {
        // Only libraries in the INACTIVE phase are fetched for each workspace.
        for (RSLibrary library : libraryService.getByWorkspaceAndPhases(workspace, 
            CoreUtil.toSet(RSLifecyclePhase.INACTIVE))) {
          try {
            if (library != null) {
              // The check is strictly greater. Example: with the default of one day, a library
              // updated at 10:00 survives a run at exactly 10:00 the next day and is deleted by
              // the first run after that.
              if (System.currentTimeMillis() > (library.getUpdated().getTime() + expireTime)) {
                log.info(new StringBuilder("inactive library[")
                .append(library.getID())
                .append("] detected -> try to delete").toString());
                // A library that is still referenced raises RSActiveReferenceException, which is
                // ignored so a later run can try again. Any other exception only logs a warning,
                // and the loop moves on to the next library.
                libraryService.delete(library.getID());
                log.info(new StringBuilder("library[")
                .append(library.getID())
                .append("] deleted").toString());
              }
            }
          } catch (RSActiveReferenceException e) {
            /* no log necessary in this case */
          } catch (Exception e) {
            log.warn(new StringBuilder("can not delete library[")
            .append(library.getID())
            .append("]: ")
            .append(e.getMessage())
            .toString());
          }
        }
      }
    } catch (Throwable t) {
      // Reached when listing workspaces or libraries fails; the run ends, but run itself never
      // throws to the scheduler.
      log.error("can not collect inactive libraries", t);
    } finally {
      // Runs even after an error, so the system token never stays on the thread.
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
  }
  
  public void setWorkspaceDAO(final WorkspaceDAO aWorkspaceDAO) {
    workspaceDAO = aWorkspaceDAO;
  }

  public void setLibraryService(LibraryService aLibraryService) {
    this.libraryService = aLibraryService;
  }

  public void setTransactionManager(final AbstractPlatformTransactionManager aTxManager) {
    txManager = aTxManager;
  }
  
  public void setExpireTime(final long aExpireTime) {
    expireTime = aExpireTime;
  }

}
