package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.job.service.worker.WorkerRegistry;

/**
 * the registry for {@link TXFormRevisionWorker} factories
 * 
 */
public class TXFormRevisionWorkerRegistry extends WorkerRegistry<TXFormRevisionWorkerFactory>
{
}
