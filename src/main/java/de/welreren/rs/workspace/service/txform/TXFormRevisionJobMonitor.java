/*
 * Carries the results of analysis jobs into the form revisions they are bound to, driven both by
 * job update events and by a periodic run. onEntityEvent swaps in the system authentication and
 * dispatches update events by job status: ACTIVE jobs mark their revision as analyzing, and
 * TERMINATED jobs are applied in onJobTerminated. onJobTerminated locks the revision, then in a
 * new serializable transaction copies the analysis, validates it and completes the content status;
 * on any failure it releases locks, resets the content and sets the ERROR status. run scans EDIT
 * revisions whose job has been pending too long: it sets ERROR when the job is unknown and handles
 * termination itself when the job ended long ago. All collaborators come in through setters and
 * must be set before either entry point is used.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSTXFormShipmentConfig;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContentStatus;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.txform.context.TXFormContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * This component monitors all {@link RSJob} instances that are assigned
 * to an {@link RSRevision} object that contains a {@link RSTXFormContent}.
 * 
 * If a {@link RSJob} was successfully terminated, {@link TXFormRevisionJobMonitor} 
 * takes the analyze-result and updates the {@link RSRevision} object.
 * In case of errors the {@link RSTXFormContentStatus#ERROR} is set.
 * 
 * {@link TXFormRevisionJobMonitor} is also triggered from a scheduler
 * to detect long running analysis that may have died during the process.
 * In this case a long ago terminated {@link RSJob} is handled directly, and
 * for an unknown {@link RSJob} the {@link RSTXFormContentStatus#ERROR} is set for the revision.
 */
public class TXFormRevisionJobMonitor
  extends RSAbstractService
  implements Runnable {

  /**
   * Compared with the revision's getTimeDelta(getUpdated()) in run; a revision is only checked
   * against its job once its last update is older than this threshold.
   */
  private long expectedJobProcessingTime;
  /**
   * Once a job has been TERMINATED for longer than this and its revision is still neither ANALYZED
   * nor ERROR, run applies the termination itself.
   */
  private long expectedJobTerminatedEventProcessingTime;
  /**
   * Used to load, lock and store revisions and to move their content status through activate,
   * complete, reset and error.
   */
  private TXFormRevisionService txformRevisionService;
  /**
   * Looked up in run to find a revision's job, and used in onJobUpdated to terminate a job whose
   * revision cannot be activated.
   */
  private JobService jobService;
  
  /**
   * Opens the REQUIRES_NEW serializable transactions in onJobTerminated and
   * selectTXFormRevisionIDs.
   */
  private AbstractPlatformTransactionManager txManager;
  /**
   * Supplies the ids of EDIT revisions that run walks through.
   */
  private TXFormRevisionDAO txformRevisionDAO;
  /**
   * Checks the analysed revision; an RSValidationException it throws aborts the update and ends in
   * the ERROR path of onJobTerminated.
   */
  private RSValidator validator;
  
  /*
   * validate given revision
   */
  private void validate(RSRevision<RSTXFormContent> aTXFormRevision) throws RSValidationException {
    // prepare context
    TXFormContext context = new TXFormContext();
    // The context carries the revision into the validator and collects its messages.
    context.setTxformRevision(aTXFormRevision);
    
    // validate
    this.validator.validate(context);
    
    // update revision
    RSProperties properties = new RSProperties();
    // Reached only when the validator returns normally; if it throws, onJobTerminated takes the
    // messages from the exception instead.
    properties.put("VALIDATION-MESSAGES", context.getMessages());
    // Merged into the revision in memory; persisted by the updateLocked call that follows in
    // updateTXFormRevision.
    aTXFormRevision.addProperties(properties);
  }
  
  /*
   * update txform-revision
   */
  private void updateTXFormRevision(RSJob aJob, RSRevision<RSTXFormContent> aTXFormRevision) throws Exception {
    
    // any errors?
    RSProperties properties = aJob.getProperties();
    // A result without the TERMINATED flag counts as a failure, which onJobTerminated turns into
    // the ERROR status.
    if (!properties.containsKey("TERMINATED")) {
      throw new Exception("invalid worker result: no termination-flag");
    }
    
    // successful termination
    if (properties.getProperty("TERMINATED").equals("OK")) {
      
      // we need a worker's analysis result
      if (properties.get("ANALYZED_CONTENT") == null) {
        // An OK result is useless without the analysed revision, so it is treated as a failure
        // too.
        throw new Exception("worker terminated without analyzing result");
      }
      // The analysed revision's content is the source of every field copied below.
      RSRevision<RSTXFormContent> analyzedRevision = (RSRevision)properties.get("ANALYZED_CONTENT");
      
      // update from analysis
      aTXFormRevision.addProperties(analyzedRevision.getProperties());
      // Checked after the properties are merged, so a failure here leaves those merged properties
      // on the in-memory object; the error path resets it.
      if (aTXFormRevision.getContent() == null) {
        throw new Exception("illegal null content for txform-revision["+aTXFormRevision.getID()+"]");
      }
      // Fields are copied one by one onto the loaded content rather than replacing it; the content
      // status is not among them and is set afterwards by completeContentStatus.
      aTXFormRevision.getContent().setExtensionPoints(analyzedRevision.getContent().getExtensionPoints());
      aTXFormRevision.getContent().setTxformPages(analyzedRevision.getContent().getTxformPages());
      aTXFormRevision.getContent().setShipmentConfig(analyzedRevision.getContent().getShipmentConfig());
      aTXFormRevision.getContent().setVariables(analyzedRevision.getContent().getVariables());
      aTXFormRevision.getContent().setTestData(analyzedRevision.getContent().getTestData());
      aTXFormRevision.getContent().setFonts(analyzedRevision.getContent().getFonts());
      aTXFormRevision.getContent().setApiVersion(analyzedRevision.getContent().getApiVersion());
      aTXFormRevision.getContent().setEnvironmentDescriptors(analyzedRevision.getContent().getEnvironmentDescriptors());
      aTXFormRevision.getContent().setMaterials(analyzedRevision.getContent().getMaterials());
      // The signature is rebuilt only after every field has been copied, so it is computed over
      // the new values.
      aTXFormRevision.getContent().setSignature(aTXFormRevision.getContent().buildSignature());
    
      // validate
      this.validate(aTXFormRevision);
      
      // update the content
      this.txformRevisionService.updateLocked(aTXFormRevision);
    }
    // error during analysis -> abort
    else if (properties.getProperty("TERMINATED").equals("ERROR")) {
      
      // check for specific error
      if (properties.getProperty("ERROR-TEMPLATE") != null) {
        // The worker's code, template and properties travel in the RSException; onJobTerminated
        // copies them back into the ERROR properties of the revision.
        throw
          new RSException(properties.getProperty("ERROR-TEMPLATE"))
          .code(properties.getProperty("ERROR-CODE"))
          .properties((RSProperties)properties.get("ERROR-PROPERTIES"));
      }
      
      // generic error handling
      throw new Exception(properties.getProperty("ERROR"));
    }
    // fail-safe for any other termination flag
    else {
      // Any flag other than OK or ERROR, for example "ABORTED", ends here.
      throw new Exception("worker terminated with error");
    }
  }
  
  /*
   * reset txform-revision
   */
  private void resetTXFormRevision(RSRevision<RSTXFormContent> aTXFormRevision) throws Exception {
    
    // reset content
    if (aTXFormRevision.getContent() != null) {
      // Lists are replaced by fresh empty ones and the shipment config by a new object, leaving
      // the content without any analysis data.
      aTXFormRevision.getContent().setExtensionPoints(new ArrayList<>());
      aTXFormRevision.getContent().setTxformPages(new ArrayList<>());
      aTXFormRevision.getContent().setShipmentConfig(new RSTXFormShipmentConfig());
      aTXFormRevision.getContent().setEnvironmentDescriptors(new ArrayList<>());
      aTXFormRevision.getContent().setMaterials(new ArrayList<>());
      aTXFormRevision.getContent().setVariables(new ArrayList<>());
      aTXFormRevision.getContent().setTestData(new ArrayList<>());
      aTXFormRevision.getContent().setFonts(new ArrayList<>());
      aTXFormRevision.getContent().setApiVersion(null);
      // Rebuilt after emptying so the signature is computed over the reset fields.
      aTXFormRevision.getContent().setSignature(aTXFormRevision.getContent().buildSignature());
    }
    
    // reset some special components
    aTXFormRevision.getProperties().remove("XDP:UUID");
    // Both properties are removed even when the content is null; the updateLocked call below
    // persists the removal.
    aTXFormRevision.getProperties().remove("XDP:FORMNAME");
    
    // store the reset content
    this.txformRevisionService.updateLocked(aTXFormRevision);
  }
  
  /*
   * handle job-updated
   */
  private void onJobUpdated(RSJob aJob) {
    
    // only jobs bound to a txform-revision
    final String txformRevisionID = aJob.getProperty(TXFormRevisionJobScheduler.TXFORM_REVISION_ID_KEY);
    // Jobs without a revision id are not bound to a form revision and are ignored.
    if (txformRevisionID == null) {
      return;
    }
    
    // try to activate import-content-status
    RSRevision<RSTXFormContent> loaded = null;
    try {
      
      // get the revision
      loaded = this.txformRevisionService.getByID(txformRevisionID);
      // A revision that cannot be loaded is treated like any other failure, so the job gets
      // terminated below.
      if (loaded == null) {
        throw new Exception("rs-job["+aJob.getID()+"] updated, but can not load matching txform-revision["+txformRevisionID+"] object");
      }
      
      // activate the content-status
      if (loaded.getContent() == null || !RSTXFormContentStatus.ANALYZING.equals(loaded.getContent().getStatus())) {
        // Activation is skipped when the content is already ANALYZING, so repeated ACTIVE updates
        // of the same job do not activate it again; null content always activates.
        this.txformRevisionService.activateContentStatus(txformRevisionID, aJob.getID(), "started analysis");
      }
    }
    // handle error
    catch (Exception e) {
      
      // try to terminate the job immediately:
      try {
        this.log.warn("can not activate txform-revision["+txformRevisionID+"] content-status ("+e.getMessage()+") -> try to terminate rs-job["+aJob.getID()+"]");
        // Terminates a job whose revision could not be activated.
        this.jobService.terminate(aJob.getID(), null);
        this.log.warn("rs-job["+aJob.getID()+"] terminated");
      }
      // error during terminate rs-job: that may result in long running analysis!
      catch (Throwable t) {
        // Only logged; the job keeps running and its revision is left as it was.
        this.log.warn("cannot terminate rs-job["+aJob.getID()+"]: "+t.getMessage());
      }
    }
  }
  
  /*
   * handle job-terminated
   */
  private void onJobTerminated(RSJob aJob) {
    
    // only jobs bound to a txform-revision
    final String txformRevisionID = aJob.getProperty(TXFormRevisionJobScheduler.TXFORM_REVISION_ID_KEY);
    // Same filter as onJobUpdated: only jobs carrying a revision id are handled.
    if (txformRevisionID == null) {
      return;
    }
    
    // try to set revision-content-status
    RSRevision<RSTXFormContent> loaded = null;
    // loaded stays null if lock throws, in which case the catch below only logs; otherwise it
    // enables the recovery steps.
    try {
      
      // lock the revision
      this.log.info("on-job-terminated -> try to lock tx-form-revision["+txformRevisionID+"]");
      // The lock is taken before the transaction opens; a null result only logs a warning, since
      // there is no revision to mark as ERROR.
      loaded = this.txformRevisionService.lock(txformRevisionID, false);
      if (loaded == null) {
        this.log.warn("rs-job["+aJob.getID()+"] terminated, but can not load matching txform-revision["+txformRevisionID+"] object");
        return;
      }
      
      // REQUIRES_NEW runs the update and completeContentStatus in their own transaction, so both
      // commit together or both roll back; a Throwable is rolled back and rethrown wrapped in an
      // Exception to reach the error path below.
      final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(Isolation.SERIALIZABLE.value());
      def.setReadOnly(false);
      final TransactionStatus status = this.txManager.getTransaction(def);
      try {
        
        // update
        this.updateTXFormRevision(aJob, loaded);
        
        // complete the content-status
        this.txformRevisionService.completeContentStatus(txformRevisionID, aJob.getID(), "analysis complete");
        
        // worked!
        this.txManager.commit(status);
      }
      catch (Exception e) {
        
        // abort
        this.txManager.rollback(status);
        
        // forward errors
        throw e;
      }
      catch (Throwable t) {
        
        // abort
        this.txManager.rollback(status);
        
        // forward errors
        throw new Exception(t);
      }
    }
    // handle error
    catch (Exception e) {
      
      // log error
      this.log.warn("rs-job["+aJob.getID()+"] terminated with error("+e.getMessage()+") -> try to set txform-revision["+txformRevisionID+"] content-status to ERROR]", e);
      
      // restore the revision
      if (loaded != null) {
        
        // release locks
        try {
          // Each recovery step has its own try so one failing does not skip the others; locks are
          // released first, then the content is reset, then ERROR is set.
          this.txformRevisionService.releaseLocks(loaded.getID(), loaded.getLocks());
          this.log.info("txform-revision["+txformRevisionID+"] released locks");
        }
        catch (Throwable t) {
          this.log.warn("cannot release txform-revision["+txformRevisionID+"] locks");
        }
        
        // revision to initial state
        try {
          // A rollback does not undo the in-memory changes updateTXFormRevision already made to
          // loaded, so the reset clears them before storing.
          this.resetTXFormRevision(loaded);
          this.log.info("txform-revision["+txformRevisionID+"] content reset");
        }
        catch (Throwable t) {
          this.log.warn("cannot reset txform-revision["+txformRevisionID+"] content");
        }
        
        // set status to error
        try {
          // Builds the error properties from the caught exception. Example: a worker ERROR result
          // with ERROR-TEMPLATE arrives as an RSException, so its code, template and properties
          // are copied here next to ERROR.
          RSProperties properties = new RSProperties();
          if (e instanceof RSValidationException) {
            properties.put("VALIDATION-MESSAGES", ((RSValidationException)e).getMessages());
          }
          if (e instanceof RSException) {
            properties.setProperty("ERROR-CODE", ((RSException)e).getCode());
            properties.setProperty("ERROR-TEMPLATE", ((RSException)e).getTemplate());
            properties.put("ERROR-PROPERTIES", ((RSException)e).getProperties());
          }
          properties.setProperty("ERROR", e.getMessage());
          this.txformRevisionService.errorContentStatus(txformRevisionID, aJob.getID(), properties, e.getMessage());
          this.log.info("txform-revision["+txformRevisionID+"] content-status is ERROR");
        }
        catch (Throwable t) {
          // If this fails the revision stays neither ANALYZED nor ERROR, so a later run may handle
          // the terminated job again once the thresholds are exceeded.
          this.log.warn("cannot set txform-revision["+txformRevisionID+"] content-status to ERROR: "+t.getMessage());
        }
      }
    }
  }
  
  /*
   * handle UPDATE event(s)
   */
  private void onUpdateEvent(RSEntityEvent<RSJob> aEvent) throws Exception {
    
    // rs-job status changed?
    final RSJobStatus status = aEvent.entity.getStatus();
    // Only ACTIVE and TERMINATED are acted on; every other status falls into the empty default.
    switch (status) {
    case ACTIVE:
      this.onJobUpdated(aEvent.entity);
      break;
      
    case TERMINATED:
      this.onJobTerminated(aEvent.entity);
      break;

    default:
    }
  }
  
  /*
   * entity-event observer
   */
  public void onEntityEvent(RSEntityEvent<RSJob> aEvent) {
    // The caller's authentication is saved and restored in finally, so the system token set below
    // does not stay on the calling thread.
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      // Event code 32 is an update; every other code is ignored.
      switch (aEvent.event) {
      // update event
      case 32:
        this.onUpdateEvent(aEvent);
        break;
        
      default:
      }
    }
    catch (Exception e) {
      // Failures are logged and not passed back to whoever published the event.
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
    // The id list is read in its own read-only transaction and committed before any revision is
    // handled, so each revision is then processed outside it.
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
    this.log.debug("txform-revision-job-monitor runs...");
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      // run uses the same save, system token and restore pattern as onEntityEvent.
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      
      // detect EDIT-revisions with job-id whose analysis takes too long
      for (String next : this.selectTXFormRevisionIDs()) {
        // A revision is checked only when it is EDIT, has content neither ANALYZED nor ERROR,
        // carries an RS-JOB id and was updated longer ago than expectedJobProcessingTime; with a
        // threshold of 600000 and a delta of 900000 it qualifies.
        try {
          
          // get the revision
          RSRevision<RSTXFormContent> txformRevision = this.txformRevisionService.getByID(next);
          
          // check only open revisions
          if (txformRevision != null) {
            
            // know about the job?
            String jobID = txformRevision.getProperty("RS-JOB");
            
            // check criteria
            if (RSRevisionStatus.EDIT.equals(txformRevision.getStatus()) &&
                txformRevision.getContent() != null &&
                !RSTXFormContentStatus.ANALYZED.equals(txformRevision.getContent().getStatus()) &&
                !RSTXFormContentStatus.ERROR.equals(txformRevision.getContent().getStatus()) &&
                jobID != null && // job has already been scheduled
                txformRevision.getTimeDelta(txformRevision.getUpdated()) > this.expectedJobProcessingTime) {
              
              // check jobs terminated event
              final RSJob job = this.jobService.getByID(jobID);
              // A bound job that no longer exists can never report back, so the revision is set to
              // ERROR directly.
              if (job == null) {

                // log
                this.log.warn("txform-revision["+next+"] bound to unknown rs-job["+jobID+"] -> try set to ERROR content-status");
                
                // set error state
                RSProperties properties = new RSProperties();
                final String message = "unknown/expired analysis";
                properties.setProperty("ERROR", message);
                properties.setProperty("ERROR-CODE", "rs.txform-revision.import.unknown-job");
                properties.setProperty("ERROR-TEMPLATE", message);

                // Unlike the error path of onJobTerminated, this neither resets the content nor
                // releases locks.
                this.txformRevisionService.errorContentStatus(next, jobID, properties, message);
              }
              else if (
                  RSJobStatus.TERMINATED.equals(job.getStatus()) &&
                  job.getTimeDelta(job.getTerminated()) > this.expectedJobTerminatedEventProcessingTime) {
                
                // log
                this.log.warn("job["+jobID+"] in txform-revision["+next+"] terminated long ago -> try to handle the termination");
                
                // handle the job directly
                this.onJobTerminated(job);
              }
            }
          }
        }
        catch (Throwable t) {
          // Only logged, so one failing revision does not stop the scan of the rest.
          this.log.warn("error handling txform-revision["+next+"] -> "+t.getMessage());
        }
      }
    }
    catch (Throwable t) {
      // A failure while selecting the ids ends this run; the next run starts over.
      this.log.error("error handling txform-revisions -> "+t.getMessage(), t);
    }
    finally {
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
  }
  
  /**
   * Setters inject the collaborators; each one has to be set before events arrive or run is
   * called.
   */
  public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
    this.txformRevisionService = aTxformRevisionService;
  }

  public void setJobService(JobService aJobService) {
    this.jobService = aJobService;
  }
  
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }
  
  public void setTxformRevisionDAO(TXFormRevisionDAO aTxformRevisionDAO) {
    this.txformRevisionDAO = aTxformRevisionDAO;
  }
  
  public void setValidator(RSValidator aValidator) {
    this.validator = aValidator;
  }
  
  /**
   * Left unset, both thresholds stay 0, so any positive time delta exceeds them.
   */
  public void setExpectedJobProcessingTime(long aExpectedJobProcessingTime) {
    this.expectedJobProcessingTime = aExpectedJobProcessingTime;
  }
  
  public void setExpectedJobTerminatedEventProcessingTime(long aExpectedJobTerminatedEventProcessingTime) {
    this.expectedJobTerminatedEventProcessingTime = aExpectedJobTerminatedEventProcessingTime;
  }
}
