/*
 * Binds WorkerRegistry to ProductionBundleWorkerFactory; all behaviour comes from the generic
 * superclass.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.job.service.worker.WorkerRegistry;

public class ProductionBundleWorkerRegistry extends WorkerRegistry<ProductionBundleWorkerFactory> {
  public ProductionBundleWorkerRegistry() {
  }
}
