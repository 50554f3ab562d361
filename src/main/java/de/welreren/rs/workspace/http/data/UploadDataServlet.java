/*
 * Accepts a multipart POST with exactly one file part plus any form fields, streams the file into
 * a temporary file, optionally has it verified by a job in the UPLOAD realm, hands it to a data
 * writer and replies with an upload or uploaderror XML document. servePostRequest drives the
 * order: security check, initServices to fetch beans from the Spring web context, upload,
 * uploadCheck, submit, reply. Failures are written to the response writer as uploaderror documents
 * rather than thrown, and the temporary file is removed in the finally block.
 */
package de.welreren.rs.workspace.http.data;

import com.thoughtworks.xstream.XStream;

import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.core.http.RestServlet;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.data.DataWriterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class UploadDataServlet extends RestServlet
{

  private static final long serialVersionUID = 1L;

  /**
   * Realm set on check jobs; UploadDataWorker's capability matches it ignoring case.
   */
  public static final String UPLOAD_REALM = "UPLOAD";

  /**
   * Job property key under which the temp file's absolute path is passed to the worker.
   */
  public static final String UPLOAD_FILE_KEY = "UPLOAD-FILE";

  private static final int BUFFER_SIZE = (1024 * 64);

  protected static final XStream XSTREAM = XStreamFactory.getXStream();
  

  protected DataWriterFactory dataWriterFactory;
  
  protected JobService jobService;

  protected UploadDataCheck uploadDataCheck;
  
  protected FileSystemService fileSystemService;

  public UploadDataServlet ()
  {

  }
  
  /**
   * The aliases name the root elements upload and uploaderror, while the converters write their
   * children.
   */
  static
  {
    XSTREAM.registerConverter(new UploadDataResponseConverter());
    XSTREAM.registerConverter(new UploadDataErrorResponseConverter());
    XSTREAM.alias("upload", UploadDataResponse.class);
    XSTREAM.alias("uploaderror", UploadDataErrorResponse.class);
  }

  /**
   * Looks the four beans up by name on every POST, overwriting whatever the setters held; a
   * missing bean or wrong type fails the request through the generic exception branch.
   */
  protected void initServices()
  {
      WebApplicationContext ctx = WebApplicationContextUtils
          .getWebApplicationContext(getServletContext());

      setDataWriterFactory((DataWriterFactory) ctx
          .getBean("dataWriterFactory"));
      
      setJobService((JobService) ctx
          .getBean("jobService"));
      
      setUploadDataCheck((UploadDataCheck) ctx
          .getBean("uploadDataCheck"));
      
      setFileSystemService((FileSystemService) ctx
          .getBean("fileSystemService"));
  }
  
  /**
   * Uses the commons-fileupload streaming iterator, so parts are read in arrival order and each
   * part's stream is consumed before the next. Form fields end up in a Properties keyed by field
   * name, and the single file part is copied into aTempFile.
   */
  protected UploadResult upload(HttpServletRequest aRequest, File aTempFile) throws Exception
  {
    UploadResult result = new UploadResult();
    
    // init the uploader
    if (! ServletFileUpload.isMultipartContent(aRequest))
      throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");
    
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
    
    // UTF-8 header encoding lets non-ASCII field and file names decode correctly.
    upload.setHeaderEncoding("UTF-8");
    
    FileItemIterator itemIterator = null;
    
    try
    {
      itemIterator = upload.getItemIterator(aRequest);
    }
    catch (FileUploadException e)
    {
      // Parse failures are reported as a bad request rather than a server error.
      throw new BadRequestException(e);
    }
    
    if (itemIterator == null)
      throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");
    
    Properties properties = new Properties();
    
    boolean foundFileItem = false;
    
    String fileItemName = null;
    long fileItemSize = -1L;
    
    while (itemIterator.hasNext())
    {
      FileItemStream item = itemIterator.next();

      String name = item.getFieldName();

      
      InputStream in = null;
      OutputStream out = null;
      
      try
      {
        in = item.openStream();
  
        if (item.isFormField())
        {
          // handle a form field
          String value = Streams.asString(in, "UTF-8");
          
          // setProperty overwrites, so for a field sent twice only the last value survives.
          properties.setProperty(name, value);
          
        }
        else
        {
          // handle a file field; only one is allowed
          
          if (foundFileItem)
          {
            // A second file part fails the whole request; bytes already written stay in aTempFile
            // until the caller removes it.
            throw new BadRequestException("illegal content for this request")
                                        .code("rs.http.bad-request.illegal-content");
          }
          
          foundFileItem = true;
          
          fileItemName = item.getName();
          
          // Opening the stream truncates aTempFile, which the caller created empty.
          out = new FileOutputStream(aTempFile);
          
          byte [] buf = new byte[BUFFER_SIZE];
          
          fileItemSize = 0;
          
          int len;
          
          // Each read takes at most 65536 bytes, so a 100000-byte file needs at least two reads
          // and ends with fileItemSize 100000.
          while ((len = in.read(buf, 0, BUFFER_SIZE)) > 0)
          {
            out.write(buf, 0 , len);
            
            fileItemSize += len;
          }
          
          log.info("written to tempfile[" +  aTempFile.getAbsolutePath() + "]");
          
        }
      }
      finally
      {
        // Both streams are closed after each part, and close errors are swallowed so they cannot
        // hide an exception from the body.
        if (out != null)
        {
          try
          {
            out.close();
          }
          catch (Throwable e)
          {}
        }
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (Throwable e)
          {}
        }
      }
    
    } // while
    
    // A request carrying only form fields is rejected.
    if (!foundFileItem)
    {
      throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");
    }
    
    result.setFileName(fileItemName);
    result.setFileSize(fileItemSize);
    result.setProperties(properties);
    
    return result;
  }
  
  /**
   * Does nothing unless uploadDataCheck reports the check as enabled. Otherwise it schedules a job
   * holding the temp file path and blocks the request thread, polling once a second until the job
   * status is TERMINATED.
   */
  protected void uploadCheck(File aTempFile, String aOriginalName) throws Exception
  {
    if (uploadDataCheck.isCheckEnabled())
    {
      RSJob job = new RSJob();
      job.setRealm(UPLOAD_REALM);
      RSProperties jobProperties = new RSProperties();
      jobProperties.setProperty(UPLOAD_FILE_KEY, aTempFile.getAbsolutePath());
      job.setProperties(jobProperties);
      
      job = jobService.schedule(job);
      
      // poll until the check job has terminated
      while (job != null && !RSJobStatus.TERMINATED.equals(job.getStatus()))
      {
        Thread.sleep(1000);
        job = jobService.getByID(job.getID());
      }
      
      // A null from schedule or getByID ends polling and fails the upload with a plain Exception,
      // answered as an uploaderror without code.
      if (job == null)
        throw new Exception("can not check the uploaded data");

      String resultFlag = job.getProperties().getProperty("TERMINATED");
      
      // Any flag other than OK, including a missing one, rejects the upload and quotes the
      // worker's ERROR text in the info field.
      if (!"OK".equals(resultFlag))
      {
        throw new BadRequestException("illegal file-content[{{info}}]")
                                    .code("rs.http.bad-request.illegal-file-content")
                                    .add("info", "upload-check-result: " + resultFlag + "  -> " + job.getProperty("ERROR"));
      }
    }
  }
  
  /**
   * @see de.welreren.rs.core.http.RestServlet#servePostRequest(PrintWriter, HttpServletRequest, HttpServletResponse)
   */
  @Override
  protected final void servePostRequest(
    PrintWriter aWriter,
    HttpServletRequest aRequest,
    HttpServletResponse aResponse) throws Exception
  {
    File tempFile = null;
    
    try
    {
      try
      {
        checkSecurityContext();
      }
      catch (BadCredentialsException e)
      {
        throw new RSAccessDeniedException();
      }
      
      initServices();
        
      // Created before parsing so upload can stream straight to disk; the finally block removes
      // it.
      tempFile = File.createTempFile("tmp", ".rs");
      
      UploadResult result = upload(aRequest, tempFile);
      
      if (result == null)
        throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");
          
      uploadCheck(tempFile, result.getFileName());
      
      // submit gets the temp file, the client's file name and the form fields, and returns the
      // locator sent back as the response id; the file is removed once this method ends, so submit
      // cannot rely on it afterwards.
      String dataLocator = dataWriterFactory.createWriter(null).submit(tempFile, result.getFileName(), result.getProperties());

      UploadDataResponse response = new UploadDataResponse();
      response.setID(dataLocator);
      response.setName(result.getFileName());
      response.setSize(result.getFileSize());
      response.setCreated(new Date());
      response.setProperties(result.getProperties());

      aWriter.write("\n");
      
      XSTREAM.toXML(response, aWriter);
      
      aWriter.write("\n");

    }
    catch(RSException e)
    {
      // RSException details (code, template, properties) are copied into the reply, while other
      // exceptions carry only type and message.
      UploadDataErrorResponse errorResponse = new UploadDataErrorResponse();
      errorResponse.setType(e.getClass().getName());
      errorResponse.setMessage(e.getMessage());
      errorResponse.setCode(e.getCode());
      errorResponse.setTemplate(e.getTemplate());
      errorResponse.setProperties(e.getProperties());
      
      aWriter.write("\n");
      XSTREAM.toXML(errorResponse, aWriter);
      aWriter.write("\n");
      
      log.error(e.getMessage(), e);
      
    }
    catch(Exception e)
    {
      UploadDataErrorResponse errorResponse = new UploadDataErrorResponse();
      errorResponse.setType(e.getClass().getName());
      errorResponse.setMessage(e.getMessage());
      
      aWriter.write("\n");
      XSTREAM.toXML(errorResponse, aWriter);
      aWriter.write("\n");
      
      log.error(e.getMessage(), e);
      
    }
    finally
    {
      // tempFile is only set after initServices has run, so fileSystemService has been looked up
      // whenever removal happens.
      if (tempFile != null)
        fileSystemService.safeRemove(tempFile);
    }
  }

  /**
   * @param aDataWriterFactory the dataWriterFactory to set
   */
  public void setDataWriterFactory(DataWriterFactory aDataWriterFactory)
  {
    dataWriterFactory = aDataWriterFactory;
  }
  
  /**
   * @param aJobService the jobService to set
   */
  public void setJobService(JobService aJobService)
  {
    jobService = aJobService;
  }
  
  public void setUploadDataCheck(UploadDataCheck aUploadDataCheck)
  {
    uploadDataCheck = aUploadDataCheck;
  }
  
  public void setFileSystemService(FileSystemService aFileSystemService)
  {
    fileSystemService = aFileSystemService;
  }
}
