package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * This component monitors all {@link RSRevision} instances that
 * contain a {@link RSTXFormContent} object. If the revision is inserted
 * or updated and the {@link RSTXFormContent} does not have a valid signature,
 * {@link TXFormRevisionJobScheduler} schedules a new {@link RSJob}
 * that analyzes the {@link RSTXFormContent} for further use, and
 * resets the content-status of the {@link RSRevision} object.
 * 
 * {@link TXFormRevisionJobScheduler} is also triggered by scheduling.
 * This scheduling check detects revisions without valid signature
 * and without job-id.
 */
public class TXFormRevisionJobScheduler
  extends RSAbstractService
  implements Runnable {
  
  /**
   * Realm set on every analysis job.
   */
  public static final String TXFORM_REVISION_REALM = "TXFORM-REVISION";
  
  /**
   * Job property holding the revision id. The monitor uses it to find the job's revision and
   * ignores jobs without it.
   */
  public static final String TXFORM_REVISION_ID_KEY = "TXFORM-REVISION-ID";
  
  /**
   * 1000 * 60 * 5 = 300000 ms. This is the grace period run() waits before scheduling for a
   * revision the event path missed.
   */
  private static final long SCHEDULING_TIMEOUT = 1000L * 60L * 5L; // 5 minutes
  
  private TXFormRevisionService txformRevisionService;
  private JobService jobService;
  
  private AbstractPlatformTransactionManager txManager;
  private TXFormRevisionDAO txformRevisionDAO;
  
  /*
   * schedule a job for given revision
   */
  private void scheduleJob(RSRevision<RSTXFormContent> aRevision) throws RSException {

    // create new job
    RSJob job = new RSJob();
    job.setRealm(TXFORM_REVISION_REALM);
    
    // remember txform-revision-id
    RSProperties properties = new RSProperties();
    properties.setProperty(TXFORM_REVISION_ID_KEY, aRevision.getID());
    job.setProperties(properties);
    
    // Scheduling the job and resetting the content-status share one new serializable transaction.
    // A failure before commit rolls both back.
    try {
      // open a new transaction
      final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(Isolation.SERIALIZABLE.value());
      def.setReadOnly(false);
      final TransactionStatus status = this.txManager.getTransaction(def);
      try {
        
        // add job
        this.log.info("try to schedule job for txform-revision["+aRevision.getID()+"]");
        job = this.jobService.schedule(job);
        
        // reset revision's content-status
        this.txformRevisionService.resetContentStatus(aRevision.getID(), job.getID(), "new import analysis scheduled");
        
        // worked!
        this.txManager.commit(status);
      }
      catch (Throwable t) {
        
        // abort
        this.txManager.rollback(status);
        
        // forward errors
        throw t;
      }
    }
    catch (Throwable e) {
      // Errors are only logged, so event handling and the run() loop carry on. The revision is
      // then picked up again by a later run().
      this.log.error(e.getMessage(), e);
    }
  }
  
  /*
   * entity-event observer
   */
  public void onEntityEvent(RSEntityEvent<RSRevision<RSTXFormContent>> aEvent) {
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      RSTXFormContent content = aEvent.entity.getContent();
      // insert (16) or update (32) events only
      if (content != null &&
          !content.isSignatureValid() &&
          (aEvent.event == 16 || aEvent.event == 32) &&
          !aEvent.match("CONTENT-STATUS-CHANGED", "TRUE")) {
        this.scheduleJob(aEvent.entity);
      }
    }
    catch (Exception e) {
      this.log.error(e.getMessage(), e);
    }
    finally {
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
  }
  
  /*
   * select the ids of all revisions in EDIT status
   */
  private List<String> selectTXFormRevisionIDs() throws Throwable {
    
    // start a new read-only transaction
    final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);
    final TransactionStatus status = this.txManager.getTransaction(def);
    try {
      
      // get matching objects
      final List<String> txformRevisionIDs = this.txformRevisionDAO.selectByStatus(RSRevisionStatus.EDIT);
      
      // remember data
      this.txManager.commit(status);
      
      // done
      return txformRevisionIDs;
    }
    catch (Throwable t) {
      
      // abort
      this.txManager.rollback(status);
      
      // forward errors
      throw t;
    }
  }
  
  /*
   * (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    this.log.debug("txform-revision-job-scheduler runs...");
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      
      // detect EDIT-revisions without valid signature and without job-id
      for (String next : this.selectTXFormRevisionIDs()) {
        try {
          
          // get the revision
          RSRevision<RSTXFormContent> txformRevision = this.txformRevisionService.getByID(next);
          
          // check only open revisions
          if (
              txformRevision != null &&
              RSRevisionStatus.EDIT.equals(txformRevision.getStatus()) &&
              txformRevision.getContent() != null &&
              !txformRevision.getContent().isSignatureValid() &&
              txformRevision.getProperty("RS-JOB") == null &&
              txformRevision.getTimeDelta(txformRevision.getUpdated()) > SCHEDULING_TIMEOUT) {
            
            // log
            this.log.info("detected txform-revision["+next+"] without job-id for a long time -> try to schedule");
            
            // schedule new analysis
            this.scheduleJob(txformRevision);
          }
        }
        catch (Throwable t) {
          // Errors are caught per revision, so one failure does not end the scan.
          this.log.warn("error handling txform-revision["+next+"] -> "+t.getMessage());
        }
      }
    }
    catch (Throwable t) {
      this.log.error("error handling txform-revisions -> "+t.getMessage(), t);
    }
    finally {
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
  }
  
  public void setJobService(JobService aJobService) {
    this.jobService = aJobService;
  }
  
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }
  
  public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
    this.txformRevisionService = aTxformRevisionService;
  }
  
  public void setTxformRevisionDAO(TXFormRevisionDAO aTxformRevisionDAO) {
    this.txformRevisionDAO = aTxformRevisionDAO;
  }
}
