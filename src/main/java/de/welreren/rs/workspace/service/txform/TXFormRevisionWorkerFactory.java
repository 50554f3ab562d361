package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.WorkerFactory;
import de.welreren.rs.job.api.worker.WorkerService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;

/**
 * factory responsible for creating {@link TXFormRevisionWorker} instances
 *
 */
public class TXFormRevisionWorkerFactory extends RSAbstractService implements WorkerFactory
{
  /**
   * All fields come from the setters. Each one must be set before getWorker, or the worker gets
   * null in its place.
   */
  private WorkerService workerService;
  private KeepAliveService keepAliveService;
  private TXFormRevisionService txformRevisionService;
  private DataReaderFactory<StorageItem> dataReaderFactory;
  private DataWriterFactory dataWriterFactory;
  private String workDir;

  /**
   * get a new worker instance
   */
  public TXFormRevisionWorker getWorker()
  {
    // Every call builds a new worker. The services and factories are passed by reference and
    // shared by all workers, and every worker gets the same workDir.
    TXFormRevisionWorker worker = new TXFormRevisionWorker(workerService, keepAliveService);
    worker.setTxformRevisionService(txformRevisionService);
    worker.setDataReaderFactory(dataReaderFactory);
    worker.setDataWriterFactory(dataWriterFactory);
    worker.setWorkDir(workDir);
    return worker;
  }

  /**
   * set the {@link WorkerService}
   */
  public void setWorkerService(WorkerService aWorkerService)
  {
    this.workerService = aWorkerService;
  }
  
  /**
   * set the {@link KeepAliveService}
   */
  public void setKeepAliveService(KeepAliveService aKeepAliveService)
  {
    this.keepAliveService = aKeepAliveService;
  }

  /**
   * set the {@link TXFormRevisionService}
   */
  public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService)
  {
    this.txformRevisionService = aTxformRevisionService;
  }

  /**
   * set the {@link DataReaderFactory}
   * @param aDataReaderFactory
   */
  public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory)
  {
    this.dataReaderFactory = aDataReaderFactory;
  }

  /**
   * set the work directory for this service
   * @param aWorkDir
   */
  public void setWorkDir(String aWorkDir)
  {
    this.workDir = aWorkDir;
  }

  /**
   * set the {@link DataWriterFactory}
   * @param aDataWriterFactory
   */
  public void setDataWriterFactory(DataWriterFactory aDataWriterFactory)
  {
    this.dataWriterFactory = aDataWriterFactory;
  }
  
}
