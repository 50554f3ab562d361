/*
 * Creates UploadDataWorker instances for the job framework, each receiving the worker and
 * keep-alive services plus the work directory, file-system service and check command line
 * configured on this factory. The setters must be called before getWorker, because values are
 * handed to each worker at creation and later changes do not reach existing workers.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.WorkerFactory;
import de.welreren.rs.job.api.worker.WorkerService;

public class UploadDataWorkerFactory extends RSAbstractService implements WorkerFactory
{
  private WorkerService workerService;
  private KeepAliveService keepAliveService;
  
  private String workDir;
  
  private FileSystemService fileSystemService;
  
  private String commandLine;
  
  public UploadDataWorkerFactory()
  {

  }
  
  /**
   * @see de.welreren.rs.job.api.worker.WorkerFactory#getWorker()
   */
  @Override
  public UploadDataWorker getWorker()
  {
    // A new worker on each call; workers share only the injected references and strings.
    UploadDataWorker worker = new UploadDataWorker(workerService, keepAliveService);
    worker.setWorkDir(workDir);
    worker.setFileSystemService(fileSystemService);
    worker.setCommandLine(commandLine);
    
    return worker;
  }

  /**
   * @param aWorkerService the workerService to set
   */
  public void setWorkerService(WorkerService aWorkerService)
  {
    workerService = aWorkerService;
  }
  
  /**
   * @param aKeepAliveService the keepAliveService to set
   */
  public void setKeepAliveService(KeepAliveService aKeepAliveService)
  {
    keepAliveService = aKeepAliveService;
  }
  
  public void setWorkDir(String aWorkDir)
  {
    workDir = aWorkDir;
  }
  
  public void setFileSystemService(FileSystemService aFileSystemService)
  {
    fileSystemService = aFileSystemService;
  }
  
  public void setCommandLine(String aCommandLine)
  {
    commandLine = aCommandLine;
  }
}
