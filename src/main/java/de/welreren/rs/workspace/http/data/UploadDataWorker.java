/*
 * Job worker that takes UPLOAD realm jobs, runs the configured check command on the file named in
 * the job and reports the verdict through job properties. doWork calls doCheck, which builds a
 * fresh work directory under workDir, runs UploadDataCheckRuntime there and removes the directory
 * afterwards. doWork then terminates the job with TERMINATED set to OK or ERROR, the values
 * UploadDataServlet.uploadCheck waits for.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.RSWorkResponse;
import de.welreren.rs.job.api.worker.RSWorker;
import de.welreren.rs.job.api.worker.RSWorkerCapability;
import de.welreren.rs.job.api.worker.WorkerService;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class UploadDataWorker extends RSWorker
{
  /**
   * Carries the runtime's verdict and message from doCheck back to doWork.
   */
  private static class UploadCheckResult
  {
    private boolean accepted;
    private String message;
    
    public boolean isAccepted()
    {
      return accepted;
    }
    
    public void setAccepted(boolean aAccepted)
    {
      accepted = aAccepted;
    }
    
    public String getMessage()
    {
      return message;
    }
    
    public void setMessage(String aMessage)
    {
      message = aMessage;
    }
    
  }

  private static final Set<RSWorkerCapability> CAPABILITIES = new HashSet<RSWorkerCapability>();

  static
  {
    // A single capability that matches the realm the servlet sets on check jobs, ignoring case.
    CAPABILITIES.add(new RSWorkerCapability(UploadDataServlet.UPLOAD_REALM)
    {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean match(RSJob aJob)
      {
        return UploadDataServlet.UPLOAD_REALM.equalsIgnoreCase(aJob.getRealm());
      }
    });
  }
  
  private String workDir;
  
  private FileSystemService fileSystemService;
  
  private String commandLine;

  public UploadDataWorker(
    WorkerService aWorkerService,
    KeepAliveService aKeepAliveService)
  {
    super(CAPABILITIES, aWorkerService, aKeepAliveService);
  }
  
  
  /**
   * Throws when workDir, the file property or the file itself is missing; doWork turns those
   * exceptions into an ERROR result.
   */
  private UploadCheckResult doCheck(RSJob aJob) throws Exception
  {
    log.info("start checking file[" + getFileName(aJob) + "]");
    
    File checkWorkDir = null;
    File checkWorkDirFile = null;
    
    try
    {
      if (workDir == null)
        throw new Exception("no work-dir");
      
      if (getFileName(aJob) == null)
        throw new Exception("target-file undefined");
      
      File checkFile = new File(getFileName(aJob));
      
      if (!checkFile.exists())
        throw new Exception("file does not exist[" + checkFile.getAbsolutePath() + "]");
      
      UploadCheckResult result = new UploadCheckResult();
      
      // the temp file only provides a unique name for the work dir
      checkWorkDirFile = File.createTempFile("uploadcheck", "");
      // The directory reuses the temp file's generated name under workDir, so concurrent checks
      // each get their own directory.
      checkWorkDir = new File(workDir, checkWorkDirFile.getName());
      checkWorkDir.mkdirs();
      
      UploadDataCheckRuntime runtime = new UploadDataCheckRuntime();
      
      runtime.setWorkDir(checkWorkDir);
      
      runtime.setInput(checkFile);
      
      runtime.setCommandLine(commandLine);
      
      runtime.execute();
      
      result.setAccepted(runtime.isCheckOK());
      
      result.setMessage(runtime.getMessage());
      
      return result;
    }
    finally
    {
      // Runs on success and failure; if a precondition failed before creation, both values are
      // still null when passed to safeRemove.
      fileSystemService.safeRemove(checkWorkDirFile);
      fileSystemService.safeRemove(checkWorkDir);
    }
    
  }
  
  private String getFileName(RSJob aJob)
  {
    return aJob.getProperty(UploadDataServlet.UPLOAD_FILE_KEY);
  }


  /**
   * @see de.welreren.rs.job.api.worker.RSWorker#doWork(de.welreren.rs.job.api.worker.RSWorkResponse)
   */
  @Override
  protected void doWork(RSWorkResponse aResponse) throws Exception
  {
    RSProperties properties = new RSProperties();
    
    UploadCheckResult result = null;
    
    try
    {
      // A rejected check is raised as an exception so it shares the ERROR path with other
      // failures.
      result = doCheck(aResponse.job);
      
      if (!result.isAccepted())
      {
        throw new Exception("upload-check-result is not OK: " + result.getMessage());
      }
      
      properties.setProperty("TERMINATED", "OK");
      
      log.info("upload-check OK -> file[" + getFileName(aResponse.job) + "]");
    }
    catch (Exception e)
    {
      log.error("upload-check ERROR -> file[" + getFileName(aResponse.job) + "]", e);
      
      properties.setProperty("TERMINATED", "ERROR");
      // This text is what the servlet quotes in its illegal-file-content reply.
      properties.setProperty("ERROR", e.getMessage());
    }
    finally
    {
      // Terminating in finally means the job ends on both the OK and ERROR paths, which releases
      // the servlet's polling loop.
      workerService.terminate(aResponse.job.getID(), properties);
    }

  }

  /**
   * @param aWorkDir the workDir to set
   */
  public void setWorkDir(String aWorkDir)
  {
    workDir = aWorkDir;
  }
  
  /**
   * @param aFileSystemService the fileSystemService to set
   */
  public void setFileSystemService(FileSystemService aFileSystemService)
  {
    fileSystemService = aFileSystemService;
  }
  
  /**
   * @param aCommandLine the commandLine to set
   */
  public void setCommandLine(String aCommandLine)
  {
    commandLine = aCommandLine;
  }
}
