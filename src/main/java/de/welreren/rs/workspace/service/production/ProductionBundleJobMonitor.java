/*
 * Keeps production bundles in step with the jobs that generate them. onEntityEvent handles job
 * update events: an ACTIVE job moves its bundle to GENERATING, and a TERMINATED job has its result
 * written to the bundle, which becomes generated or rejected. run() rechecks SCHEDULED and
 * GENERATING bundles whose update-time delta exceeds five minutes. Among those, it rejects bundles
 * whose job is unknown and handles the termination of jobs that ended more than five minutes
 * earlier. A job finds its bundle through its PRODUCTION-BUNDLE-ID property, and both entry points
 * run as system and restore the caller's authentication afterwards.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.production.ProductionBundleService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ProductionBundleJobMonitor extends RSAbstractService implements Runnable {

  // the period of time, in ms, that we consider acceptable
  // to generate production-bundle
  
  private static final long EXPECTED_JOB_PROCESSING_TIME = 5 * 60 * 1000;
  
  /**
   * Applied to a job's termination time in run(): once that delta exceeds 5 * 60 * 1000 = 300000
   * ms while the bundle is still SCHEDULED or GENERATING, run() handles the termination itself
   * through onJobTerminated.
   */
  private static final long EXPECTED_JOB_TERMINATED_EVENT_PROCESSING_TIME = 5 * 60 * 1000;
  
  private ProductionBundleService productionBundleService;
  private JobService jobService;
  private AbstractPlatformTransactionManager txManager;
  private ProductionBundleDAO productionBundleDAO;
  
  /**
   * Turns a terminated job's properties into a bundle transition. Without a TERMINATED flag it
   * throws; otherwise VALIDATION-MESSAGES and rs-dir-name are copied into the result.
   * TERMINATED=OK needs RESULT-DATA and switches the bundle to generated with the job ID.
   * TERMINATED=ERROR copies whichever of ERROR, ERROR-CODE, ERROR-TEMPLATE and ERROR-PROPERTIES
   * are set and switches the bundle to rejected. Any other flag value throws, which makes
   * onJobTerminated roll back and reject the bundle itself.
   */
  private void updateProductionBundle(
      final RSJob aJob, final RSProductionBundle aBundle) throws Exception {
    
    RSProperties jobProperties = aJob.getProperties();
    if (!jobProperties.containsKey("TERMINATED")) {
      throw new Exception(new StringBuilder("invalid worker result: no termination-flag").toString());
    }
    
    RSProperties resultProperties = new RSProperties();
    
    // validation messages from job-properties
    resultProperties.put( "VALIDATION-MESSAGES"
                        , jobProperties.get("VALIDATION-MESSAGES"));

    // directory name
    resultProperties.put( "rs-dir-name"
                        , jobProperties.get("rs-dir-name"));
    
    if (jobProperties.getProperty("TERMINATED").equals("OK")) {

      String resultData = jobProperties.getProperty("RESULT-DATA");
      if (resultData == null) {
        throw new Exception(new StringBuilder("worker terminated without result data").toString());
      }
      
      productionBundleService.switchToGenerated(
        aBundle.getID(), aJob.getID(), resultData, resultProperties, "generation complete");
      
    } else if (jobProperties.getProperty("TERMINATED").equals("ERROR")) {

      // coz job terminated with error, these properties
      // describe error reason
      
      if (jobProperties.getProperty("ERROR") != null) {
        resultProperties.setProperty("ERROR", jobProperties.getProperty("ERROR"));
      }
      
      if (jobProperties.getProperty("ERROR-CODE") != null) {
        resultProperties.setProperty("ERROR-CODE", jobProperties.getProperty("ERROR-CODE"));
      }

      if (jobProperties.getProperty("ERROR-TEMPLATE") != null) {
        resultProperties.setProperty("ERROR-TEMPLATE", jobProperties.getProperty("ERROR-TEMPLATE"));
      }

      if (jobProperties.getProperty("ERROR-PROPERTIES") != null) {
        // put and get are used instead of the String property calls, so a non-String value is
        // copied unchanged; the same holds for the validation messages and directory name above.
        resultProperties.put("ERROR-PROPERTIES", jobProperties.get("ERROR-PROPERTIES"));
      }

      productionBundleService.switchToRejectedByProduction(
        aBundle.getID(), resultProperties, new StringBuilder("error creating bundle[")
          .append(aBundle.getID())
          .append("] : ")
          .append(jobProperties.getProperty("ERROR")).toString());
      
    } else {
      throw new Exception(new StringBuilder("worker terminated with error").toString());
    }
  }
  
  /**
   * Reacts to an ACTIVE job. Unless the bundle is already GENERATING, it is switched there with
   * the job ID. If the bundle cannot be loaded or switched, the job is terminated instead, and a
   * failure to terminate is only logged, so nothing propagates to the event caller.
   */
  private void onJobUpdated(final RSJob aJob) {

    final String productionBundleID = aJob.getProperty("PRODUCTION-BUNDLE-ID");
    if (productionBundleID == null) {
      // this event is not for us
      return;
    }
    
    RSProductionBundle loaded = null;
    
    try {
      
      loaded = productionBundleService.getByID(productionBundleID);
      if (loaded == null) {

        throw new Exception(new StringBuilder("rs-job[").append(aJob.getID())
            .append("] updated, but can not load matching production-bundle[").append(productionBundleID)
            .append("] object").toString());

      }
      
      // Repeated ACTIVE updates for the same job therefore cause only the first switch.
      if (!RSProductionBundleStatus.GENERATING.equals(loaded.getStatus())) {
        productionBundleService.switchToGenerating(productionBundleID, aJob.getID(), null);
      }

    } catch (Exception e) {

      try {
        
        log.warn(new StringBuilder("can not set production-bundle[")
            .append(productionBundleID).append("] to [GENERATING] (")
            .append(e.getMessage()).append(") -> try to terminate rs-job[")
            .append(aJob.getID()).append("]").toString());

        jobService.terminate(aJob.getID(), null);
            
        log.warn(new StringBuilder("rs-job[").append(aJob.getID()).append("] terminated")
                .toString());

      } catch (Throwable t) {
        
        log.warn(new StringBuilder("cannot terminate rs-job[").append(aJob.getID())
            .append("]: ").append(t.getMessage()).toString()
            );
        
      }

    }    
  }
  
  /**
   * Reacts to a TERMINATED job, both from events and from run(). The bundle update runs in its own
   * serializable read-write transaction. If that update fails, the transaction is rolled back, and
   * a separate call outside it then switches the bundle to rejected with an empty property set. A
   * bundle that cannot be found only produces a warning.
   */
  private void onJobTerminated(final RSJob aJob) {

    final String productionBundleID = aJob.getProperty("PRODUCTION-BUNDLE-ID");
    if (productionBundleID == null) {
      // this event is not for us
      return;
    }
    
    RSProductionBundle loaded = null;
    
    try {
      
      loaded = productionBundleService.getByID(productionBundleID);
      if (loaded == null) {
        log.warn(new StringBuilder("rs-job[").append(aJob.getID())
          .append("] terminated, but can not load matching production-bundle[").append(productionBundleID)
          .append("] object").toString());
        return;
      }
      
      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(Isolation.SERIALIZABLE.value());
      def.setReadOnly(false);
      TransactionStatus status = txManager.getTransaction(def);
      try {

        updateProductionBundle(aJob, loaded);
        
        txManager.commit(status);
        
      } catch (Throwable t) {
        txManager.rollback(status);
        // Wrapping turns an Error as well into an Exception, so the catch below still tries to
        // reject the bundle.
        throw new Exception(t);
      }      
      
    } catch (Exception e) {
      
      log.warn(new StringBuilder("can not handle rs-job[").append(aJob.getID()).append("] termination(")
          .append(e.getMessage()).append(") -> try to set production-bundle[").append(productionBundleID)
          .append("] to [REJECTED]").toString());
      
      // loaded is null here only when getByID itself threw, since a null result already returned
      // above; in that case no rejection is tried.
      if (loaded != null) {

        try {
          
          productionBundleService.switchToRejectedByProduction( productionBundleID, new RSProperties()
                                                              , new StringBuilder("can not handle rs-job[")
                                                                  .append(aJob.getID()).append("] termination event: ")
                                                                  .append(e.getMessage()).toString());

          log.warn(new StringBuilder("production-bundle[").append(productionBundleID)
            .append("] is set to [REJECTED]").toString());

        } catch (Throwable t) {

          log.warn(new StringBuilder("cannot set production-bundle[")
            .append(productionBundleID).append("] to [REJECTED]: ")
            .append(t.getMessage()).toString());
        }
      }
    }
  }
  
  /**
   * Job statuses other than ACTIVE and TERMINATED are ignored.
   */
  private void onUpdateEvent(final RSEntityEvent<RSJob> aEvent) throws Exception {
    
    final RSJobStatus status = aEvent.entity.getStatus();
    
    switch (status) {

      case ACTIVE:
        onJobUpdated(aEvent.entity);
        break;
        
      case TERMINATED:
        onJobTerminated(aEvent.entity);
        break;
        
      default:
        break;
        
    }
  }
  
  /**
   * Entry point for job entity events. Only event code 32, labelled an update below, is acted on.
   * The thread runs as system meanwhile and gets the caller's authentication back in the finally
   * block, and any Exception is logged rather than passed on.
   */
  public void onEntityEvent(final RSEntityEvent<RSJob> aEvent) {

    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {

      SecurityContextHolder.getContext().setAuthentication(
          RSAuthenticationToken.getSystemAuthenticationToken());

      switch (aEvent.event) {

        // update event
        case 32:

          onUpdateEvent(aEvent);
          break;

        default:
          break;
      }

    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
  }

  /**
   * Returns the IDs with the given status from a read-only serializable transaction that is
   * committed before the list is returned, so each bundle is later handled outside it; failures
   * roll back and propagate to run().
   */
  private List<String> selectProductionBundleIDs(RSProductionBundleStatus aStatus) throws Throwable {
    
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);
    TransactionStatus status = txManager.getTransaction(def);
    try {

      List<String> productionBundleIDs = productionBundleDAO.selectByStatus(aStatus);
      
      txManager.commit(status);
      return productionBundleIDs;
      
    } catch (Throwable t) {
      txManager.rollback(status);
      throw t;
    }
  }

  @Override
  public void run() {

    log.debug("production-bundle-job-monitor runs...");
    
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      
      // The two statuses are read in separate transactions, so a bundle that moves from SCHEDULED
      // to GENERATING in between can appear in both lists and be checked twice.
      List<String> activeJobProductionBundleIDs = new ArrayList<>();
      
      activeJobProductionBundleIDs.addAll(selectProductionBundleIDs(RSProductionBundleStatus.SCHEDULED));
      activeJobProductionBundleIDs.addAll(selectProductionBundleIDs(RSProductionBundleStatus.GENERATING));
      
      for (String next : activeJobProductionBundleIDs) {
        try {

          RSProductionBundle aProductionBundle = productionBundleService.getByID(next);
          if (aProductionBundle != null) {

            // Bundles without an RS-JOB property are skipped.
            String jobID = aProductionBundle.getProperty("RS-JOB");
            if (jobID != null) {

              // Only bundles whose update-time delta exceeds EXPECTED_JOB_PROCESSING_TIME are
              // examined: a delta of 240000 ms is skipped, while 360000 ms is over the 300000 ms
              // limit.
              if (aProductionBundle.getTimeDelta(aProductionBundle.getUpdated()) > EXPECTED_JOB_PROCESSING_TIME) {

                RSJob job = jobService.getByID(jobID);
                // A job ID that the job service cannot resolve leads to rejecting the bundle.
                if (job == null) {
                  log.warn(new StringBuilder("production-bundle[").append(next)
                            .append("] binded to unknown rs-job[").append(jobID)
                            .append("] -> try set to [REJECTED]").toString());
                  productionBundleService.switchToRejectedByProduction( next, new RSProperties()
                                                                      , new StringBuilder("rejected by job-monitor: rs-job[")
                                                                          .append(jobID).append("] is unknown").toString());
                  
                } else if (RSJobStatus.TERMINATED.equals(job.getStatus())) {
                  // A job that is TERMINATED while its bundle is still SCHEDULED or GENERATING is
                  // handled here once its termination delta passes the limit. Jobs in any other
                  // status, or terminated more recently, are left untouched.
                  if (job.getTimeDelta(job.getTerminated()) > EXPECTED_JOB_TERMINATED_EVENT_PROCESSING_TIME) {
                    log.warn(new StringBuilder("job[").append(jobID).append("] in production-bundle[")
                              .append(next).append("] terminated long ago -> try to handle the termination")
                              .toString());
                    onJobTerminated(job);
                  }
                }
              }
            }
          }
        } catch (Throwable t) {
          // Per-bundle failures are logged, and the loop continues with the next ID.
          log.warn(new StringBuilder("error handling production-bundle[")
                  .append(next).append("] -> ").append(t.getMessage()).toString()
                  );
        }
      }
      
    } catch (Throwable t) {
      // Only the two status reads reach this catch; per-bundle errors are caught in the loop.
      log.error(new StringBuilder("error handling production-bundles -> ")
              .append(t.getMessage()).toString(), t);
    } finally {
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
  }

  public void setProductionBundleDAO(ProductionBundleDAO aProductionBundleDAO) {
    this.productionBundleDAO = aProductionBundleDAO;
  }
  
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }
  
  public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
    this.productionBundleService = aProductionBundleService;
  }
  
  public void setJobService(JobService aJobService) {
    this.jobService = aJobService;
  }
}
