/*
 * Starts a generation job for each new production bundle. onEntityEvent handles bundle event code
 * 16 by scheduling a job in the PRODUCTION-BUNDLE realm, whose PRODUCTION-BUNDLE-ID property names
 * the bundle. In the same new serializable transaction, it moves the bundle to SCHEDULED with that
 * job's ID. run() periodically retries bundles still NEW whose update-time delta exceeds five
 * minutes. Both paths run under the system authentication and restore the caller's authentication
 * afterwards.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.production.ProductionBundleService;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ProductionBundleJobScheduler extends RSAbstractService {

  public final static String PRODUCTION_BUNDLE_REALM = "PRODUCTION-BUNDLE";
  /**
   * ProductionBundleJobMonitor reads this same key back from job properties to find a job's
   * bundle, so the two must match.
   */
  public final static String PRODUCTION_BUNDLE_ID_KEY = "PRODUCTION-BUNDLE-ID";
  
  // the period of time, in ms, that we expect to be absolutly
  // enough to start a worker or to identify a permanent problem
  
  private static final long SCHEDULING_TIMEOUT = 5 * 60 * 1000;
  
  private ProductionBundleDAO productionBundleDAO;
  private AbstractPlatformTransactionManager txManager;
  private ProductionBundleService productionBundleService;
  private JobService jobService;
  
  /**
   * Both the job scheduling and the switch to SCHEDULED run inside the one transaction begun here,
   * which is committed only after both calls succeed and rolled back otherwise. Despite the
   * declared RSException, every failure is caught and logged here, so callers never see one.
   */
  private void scheduleJob(final RSProductionBundle aProductionBundle) throws RSException {
    
    RSJob job = new RSJob();
    job.setRealm(PRODUCTION_BUNDLE_REALM);
    
    RSProperties properties = new RSProperties();
    properties.setProperty(PRODUCTION_BUNDLE_ID_KEY, aProductionBundle.getID());
    job.setProperties(properties);
    
    try {
      
      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(Isolation.SERIALIZABLE.value());
      def.setReadOnly(false);
      TransactionStatus status = txManager.getTransaction(def);
      try {
        
        log.info(new StringBuilder("try to schedule job for production-bundle[")
          .append(aProductionBundle.getID()).append("]").toString());
        
        // The returned job is kept because its ID is what the bundle is switched to SCHEDULED
        // with.
        job = jobService.schedule(job);
        
        productionBundleService.switchToScheduled(aProductionBundle.getID(), job.getID(), null);
        
        txManager.commit(status);
        
      } catch (Throwable t) {
        txManager.rollback(status);
        throw t;
      }
      
    } catch (Throwable t) {
      // Neither onEntityEvent nor run() sees this failure; a bundle still NEW is picked up again
      // by a later run() once it passes the timeout.
      log.error(t.getMessage(), t);
    }
  }
  
  public void onEntityEvent(final RSEntityEvent<RSProductionBundle> aEvent) {

    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {

      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());

      switch (aEvent.event) {

        // schedule event
        case 16:
          
          scheduleJob(aEvent.entity);
          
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
   * Reads NEW bundle IDs in a read-only serializable transaction of its own, committed before any
   * bundle is scheduled.
   */
  private List<String> selectNewProductionBundles() throws Throwable {
    
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);
    TransactionStatus status = txManager.getTransaction(def);
    try {

      List<String> productionBundleIDs = productionBundleDAO.selectByStatus(RSProductionBundleStatus.NEW);
      
      txManager.commit(status);
      return productionBundleIDs;
      
    } catch (Throwable t) {
      txManager.rollback(status);
      throw t;
    }
  }
  
  public void run() {

    log.debug("production-bundle-job-scheduler runs...");
    
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      
      for (String next : selectNewProductionBundles()) {
        try {
     
          RSProductionBundle productionBundle = productionBundleService.getByID(next);
          // The status is checked again because it may have changed since the read-only query
          // committed. Bundles updated within SCHEDULING_TIMEOUT are left alone: a delta of 60000
          // ms is skipped, while 400000 ms exceeds the 300000 ms limit and triggers scheduling.
          if (productionBundle != null &&
              RSProductionBundleStatus.NEW.equals(productionBundle.getStatus()) &&
              productionBundle.getTimeDelta(productionBundle.getUpdated()) > SCHEDULING_TIMEOUT
              ) {
            
            log.info(new StringBuilder("detected production-bundle[").append(next)
              .append("] without job-id for a long time -> try to schedule").toString());
            
            scheduleJob(productionBundle);
          }          
        } catch (Throwable t) {
          // Per-bundle failures are logged, and the loop moves on to the next ID.
          log.warn(new StringBuilder("error handling production-bundle[")
                  .append(next).append("] -> ").append(t.getMessage()).toString()
                  );
        }
      }
      
    } catch (Throwable t) {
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
