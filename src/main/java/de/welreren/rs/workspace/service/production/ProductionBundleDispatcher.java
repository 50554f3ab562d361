/*
 * Promotes production bundles whose scheduled production time has come. run() switches the thread
 * to the system authentication and collects the due bundle keys from the production and active
 * DAOs in one read-only serializable transaction. It then passes each key, earliest date first, to
 * the bundle service. If the service refuses with RSApplyProductionException, the bundle's
 * scheduler is reset; any other failure is only logged, and the caller's authentication is
 * restored at the end.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.production.RSApplyProductionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ProductionBundleDispatcher extends RSAbstractService implements Runnable {

  private ProductionBundleDAO activeDAO;
  private ProductionBundleDAO productionDAO;
  private AbstractPlatformTransactionManager txManager;
  private ProductionBundleService service;
  
  private List<String> selectScheduledToProduction() throws Throwable {
    
    final Map<String, Date> scheduled = new HashMap<>();
    
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    // REQUIRES_NEW suspends any transaction already on the thread, so this read commits on its own
    // before any bundle is applied.
    def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);
    TransactionStatus status = txManager.getTransaction(def);
    try {
      
      Date now = new Date();
      scheduled.putAll(productionDAO.selectByScheduledToProduction(now));
      // Merged after the production DAO, so a key found by both keeps the active DAO's date.
      scheduled.putAll(activeDAO.selectByScheduledToProduction(now));
      
      txManager.commit(status);
      
    } catch (Throwable t) {
      // The original Throwable is rethrown, so run() logs it and processes no bundle in this pass.
      txManager.rollback(status);
      throw t;
    }

    // Earliest date first: bundle A due at 10:00 and bundle B due at 09:00 give the order B, A.
    List<String> result = new ArrayList<>(scheduled.keySet());
    Collections.sort(result, new Comparator<String>() {
      @Override
      public int compare(String aLeft, String aRight) {
        Date left = scheduled.get(aLeft);
        Date right = scheduled.get(aRight);
        return left.compareTo(right);
      }
    });
    
    return result;
  }
  
  @Override
  public void run() {

    log.debug("production-bundle-dispatcher runs...");
    
    // Kept so the finally block can put the thread's previous authentication back after running as
    // system.
    final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      
      // Every service call in this run uses system rights, whatever the thread carried before.
      SecurityContextHolder.getContext().setAuthentication(RSAuthenticationToken.getSystemAuthenticationToken());
      
      for (final String next : selectScheduledToProduction()) {
        try {
          
          log.info(new StringBuilder("detected production-scheduled bundle[").append(next).append("] -> trying to set productive...").toString());
          
          service.applyProductiveScheduler(next, "set to PRODUCTION by timer");
          
          log.info(new StringBuilder("bundle[").append(next).append("] set to PRODUCTION").toString());
          
        } catch (RSApplyProductionException e) {
          
          // A refused promotion leads to a scheduler reset, with a reason built from the
          // exception's time and message.
          log.warn(new StringBuilder("can not set bundle[")
            .append(next)
            .append("] TO PRODUCTION: ")
            .append(e.getMessage()).toString());

          log.info("try to reset scheduler");
          
          // A Throwable from this reset is not caught by the sibling catch below, so it is
          // caught and logged here to let the loop continue with the next bundle.
          try {
            service.resetProductiveScheduler(next, new StringBuilder("scheduler[")
              .append(e.getTime())
              .append("] failed (")
              .append(e.getMessage())
              .append(") -> try to reset").toString()
            );
            
            log.info("scheduler reset");
          } catch (Throwable rt) {
            log.warn(new StringBuilder("can not reset scheduler of bundle[")
              .append(next)
              .append("]: ")
              .append(rt.getMessage()).toString());
          }
          
        } catch (Throwable t) {
          
          // Other failures leave the bundle's scheduler as it is; the loop goes on with the next
          // bundle.
          log.warn(new StringBuilder("can not set bundle[")
            .append(next)
            .append("] TO PRODUCTION: ")
            .append(t.getMessage()).toString()
            );
        }
      }
      
    } catch (Throwable t) {
    
      // Only selection errors get here, since each bundle's errors are caught inside the loop.
      log.error("can not process production-scheduled bundles", t);
      
    } finally {
    
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
    
  }

  public void setActiveDAO(ProductionBundleDAO aActiveDAO) {
    this.activeDAO = aActiveDAO;
  }
  
  public void setProductionDAO(ProductionBundleDAO aProductionDAO) {
    this.productionDAO = aProductionDAO;
  }
  
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }
  
  public void setService(ProductionBundleService aService) {
    this.service = aService;
  }
}
