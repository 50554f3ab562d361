/*
 * Worker registry typed to UploadDataWorkerFactory, adding nothing of its own.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.job.service.worker.WorkerRegistry;

public class UploadDataWorkerRegistry extends WorkerRegistry<UploadDataWorkerFactory>
{
  public UploadDataWorkerRegistry()
  {

  }

}
