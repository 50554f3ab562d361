/*
 * Defines an RCML element that fetches the input data for an EOMS job into a work directory.
 * compile reads the required job and workdir attributes and the optional timeout into a compiled
 * element. At run time, interpret evaluates these and calls getJobData, which creates a job-data
 * request, waits while the request body is NEW or PROCESSING, and copies each data entry by FTP or
 * FTPS, by SFTP or through a plain URL stream. It then completes the request and sends timing and
 * status updates to the process instance. A volatile flag, set by onInterrupt, lets every wait and
 * copy loop stop early. Each call to the request service is preceded by setAuth, and the
 * authentication is torn down in a finally block.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.eoms;

import com.welreren.oms.invoker.service.worker.process.WorkerAuthenticationDataProvider;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;
import com.welreren.oms.util.Streams;

import de.welreren.eoms.input.JobData;
import de.welreren.eoms.input.JobDataRequestBody;
import de.welreren.eoms.input.JobDataRequestService;
import de.welreren.eoms.input.Request;
import de.welreren.eoms.input.RequestBodyStatus;
import de.welreren.eoms.input.RequestBodyStatusDetailed;
import de.welreren.eoms.input.service.request.jobdata.InvalidJobDataStatusException;
import de.welreren.eoms.input.service.request.submit.internal.producer.sftp.SFTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;

public class EOMSInputJobDataElement extends AbstractElementCompiler {

  /**
   * The copy buffer size for all three transfer paths: 65536 bytes per read.
   */
  public static int KB_64 = 65536;

  /**
   * Handed to SFTPClient as its logon repeat count and the timeout between repeats.
   */
  private static final int REPEAT_SFTP_LOGON = 3;
  private static final int REPEAT_SFTP_TIMEOUT = 2000;

  public EOMSInputJobDataElement() {
  }

  /**
   * Only timeout is optional. When the attribute is absent and its expression evaluates to null,
   * the compiled element keeps its 1000 ms default.
   */
  public void compile(RCMLElement aElement,CompilerContext aContext) throws RCMLCompilerException {
    CompiledEOMSInputJobDataElement jobData = new CompiledEOMSInputJobDataElement(aElement);
    jobData.jobExpression = new ObjectExpression(aElement.requiredAttribute("job"));
    jobData.workDir = new ObjectExpression(aElement.requiredAttribute("workdir"));
    jobData.timeoutExpression = new IntegerExpression(aElement.attribute("timeout"));
    aContext.addCompiledElement(jobData);
  }

  /**
   * Holds the evaluated attributes and the per-run state. interpret resets the interrupted flag at
   * its start, so one compiled element can be run again after an interrupt.
   */
  class CompiledEOMSInputJobDataElement extends AbstractCompiledElement implements InterruptedListener {

    /**
     * Set by onInterrupt, which can be called from a thread other than the one running interpret.
     * Being volatile, the flag is seen by the polling and copy loops without locking.
     */
    private volatile boolean interrupted;

    /**
     * The interval in milliseconds between status queries while the request body is not ready.
     */
    private int timeout = 1000;

    private ObjectExpression workDir;
    private ObjectExpression jobExpression;
    private IntegerExpression timeoutExpression;

    protected CompiledEOMSInputJobDataElement(RCMLElement aElement) {
      super(aElement);
    }

    /**
     * Returns the completed request, the request as it stands when an interrupt stopped the work
     * after creation, or null when an interrupt came before any request was created. On any
     * exception it aborts an existing request and rethrows.
     */
    protected Request<JobDataRequestBody> getJobData(
      String aJobID,
      File aWorkDir,
      ProcessInstance aProcessInstance
    ) throws Exception {

      WorkerAuthenticationDataProvider authDataProvider = (WorkerAuthenticationDataProvider)aProcessInstance
        .getApplicationContext()
        .getBean("authenticationDataProvider")
        ;

      // Credentials for the FTP and SFTP transfers. The bean is optional: a failed lookup is
      // caught, and the main authentication provider is used instead.
      WorkerAuthenticationDataProvider transferAuthDataProvider = null;

      try {
        transferAuthDataProvider = (WorkerAuthenticationDataProvider)aProcessInstance
          .getApplicationContext()
          .getBean("transferAuthenticationDataProvider")
        ;
      } catch(Exception ignore) {
        // optional bean, falls back to the default provider below
      }

      if(transferAuthDataProvider==null) {
        transferAuthDataProvider = authDataProvider;
      }

      AuthenticationManager authManager = (AuthenticationManager)aProcessInstance
        .getApplicationContext()
        .getBean("authenticationManager")
        ;

      JobDataRequestService jobDataRequestService = (JobDataRequestService)aProcessInstance
        .getApplicationContext()
        .getBean("jobDataRequestService")
        ;

      Authentication auth = null;
      Request<JobDataRequestBody> request = null;
      try {
        // Authenticates once with the main provider's credentials. The same Authentication is set
        // again before each service call below.
        auth = EOMSInputUtil.setUpAuth(authManager,authDataProvider.getUser(),authDataProvider.getPassword());

        // publish request
        while(request==null && !interrupted) {
          try {
            EOMSInputUtil.setAuth(auth);
            request = jobDataRequestService.createRequest(aJobID);
          } catch(InvalidJobDataStatusException retry) {
            // Retries once per second with no limit; only success, an interrupt or
            // another exception ends the loop.
            Thread.sleep(1000);
          }
        }
        // Reached only when an interrupt ended the creation loop before any request existed.
        if(request==null) {
          return null;
        }

        // send job-data request status-updates
        {
          Map<String,Object> p = new HashMap<String,Object>();
          RequestBodyStatusDetailed detailedStatus = request.getBody().getDetailedStatus();
          p.put("eoms-input.job-data.request",request.getID());
          p.put("eoms-input.job-data.body-status",detailedStatus.status.toString());
          p.put("eoms-input.job-data.body-status-detail",detailedStatus.detail);
          EOMSInputUtil.sendUpdate(aProcessInstance,p,30000L);
        }

        // wait for data ready
        long statusStart = System.currentTimeMillis();
        EOMSInputUtil.setAuth(auth);
        RequestBodyStatusDetailed status = jobDataRequestService.getRequestBodyStatusDetailed(request.getID());

        // 60000 / 6 = 10000 ms, so the request is extended at most about every ten seconds while
        // this code waits on it.
        long protractedDelta = 60000 / 6;
        long protracted = System.currentTimeMillis();

        // Polling goes on only while the body is NEW or PROCESSING. Any other status ends the
        // loop, and the READY check further down rejects everything but READY.
        while (!interrupted && (RequestBodyStatus.PROCESSING.equals(status.status) || RequestBodyStatus.NEW.equals(status.status))) {
          long start = System.currentTimeMillis();
          // Waits in 100 ms steps by counting, not by reading the clock. With the default timeout
          // of 1000, that is ten sleeps before each status query, and an interrupt is noticed
          // within about 100 ms.
          long stop = start + timeout;
          while (!interrupted && start < stop) {
            // keep the request alive while waiting in 100ms steps
            if (System.currentTimeMillis() - protracted > protractedDelta) {
              EOMSInputUtil.setAuth(auth);
              jobDataRequestService.protractRequest(request.getID());
              protracted = System.currentTimeMillis();
            }
            start += 100;
            Thread.sleep(100);
          }
          // Stops without a final status query, so the code below skips the download.
          if (interrupted) break;
          // keep the request alive before querying the status again
          if (System.currentTimeMillis() - protracted > protractedDelta) {
            EOMSInputUtil.setAuth(auth);
            jobDataRequestService.protractRequest(request.getID());
            protracted = System.currentTimeMillis();
          }
          EOMSInputUtil.setAuth(auth);
          status = jobDataRequestService.getRequestBodyStatusDetailed(request.getID());
        }

        // localize request data
        long statusStop = System.currentTimeMillis();

        {
          Map<String,Object> p = new HashMap<String,Object>();
          p.put("eoms-input.job-data.status-time",new Long(statusStop - statusStart));
          EOMSInputUtil.sendUpdate(aProcessInstance,p,30000L);
        }

        // After an interrupt, no data is copied and the request is neither completed nor aborted;
        // it is returned as it stands.
        if(!interrupted) {
          EOMSInputUtil.setAuth(auth);
          // Reloads the request so that its body carries the final status and the list of data
          // entries.
          request = jobDataRequestService.getByID(request.getID());

          status = request!=null?request.getBody().getDetailedStatus():null;
          // A status other than READY is thrown here, and the catch block below then aborts the
          // request with the message.
          if(!RequestBodyStatus.READY.equals(status.status)) {
            throw new RuntimeException("job-body-status["+(status.status!=null?status.status.toString():"null")+"] detail["+status.detail+"]");
          }

          // send job-data request status-updates for body-status READY
          {
            Map<String,Object> p = new HashMap<String,Object>();
            p.put("eoms-input.job-data.body-status",status.status!=null?status.status.toString():"null");
            p.put("eoms-input.job-data.body-status-detail",status.detail);
            EOMSInputUtil.sendUpdate(aProcessInstance,p,30000L);
          }

          long localizeStart = System.currentTimeMillis();
          // Copies the entries one after another, each into a file in the work directory named
          // after the entry. The first failure stops the loop and leads to an abort.
          List<JobData> list = request.getBody().getDataAsList();
          for (JobData next : list) {
            localizeJobData(next, aWorkDir, request.getID(), auth, jobDataRequestService,transferAuthDataProvider);
          }
          long localizeStop = System.currentTimeMillis();

          // complete request
          EOMSInputUtil.setAuth(auth);
          // Completion runs only after every entry has been copied. The returned request replaces
          // the local one and is what interpret registers.
          request = jobDataRequestService.completeRequest(request.getID(), "done");

          {
            Map<String,Object> p = new HashMap<String,Object>();
            p.put("eoms-input.job-data.download-time",new Long(localizeStop - localizeStart));
            EOMSInputUtil.sendUpdate(aProcessInstance,p,30000L);
          }

        }

        return request;

      } catch(Exception e) {

        // Aborts only when a request was created, with the exception message in the reason. The
        // original exception is rethrown afterwards.
        if(request!=null) {
          EOMSInputUtil.setAuth(auth);
          request = jobDataRequestService.abortRequest(request.getID(), "request-processing-error: " + e.getMessage());
        }

        throw e;

      } finally {
        EOMSInputUtil.tearDownAuth();
      }
    }

    /**
     * Resolves an entry name to a file and rejects names that leave the work directory or resolve
     * to the directory itself. With workdir /w, the name "a/../../etc" becomes /etc and throws,
     * and "." gives /w and throws. Path.startsWith compares whole path elements, so /w2 is not
     * treated as lying inside /w. A null workdir makes the current directory the base.
     */
    private File toWorkFile(File aWorkDir, String aName) throws IOException {
      File base = (aWorkDir != null ? aWorkDir : new File("")).getCanonicalFile();
      File file = new File(aWorkDir, aName);
      File target = file.getCanonicalFile();
      if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
        throw new IOException("job-data name does not resolve inside the work directory: " + aName);
      }
      return file;
    }

    private void localizeJobDataURL(
      JobData aData,
      File aWorkDir,
      String aRequestID,
      Authentication aRemoteAuthentication,
      JobDataRequestService aService,
      WorkerAuthenticationDataProvider aURLAuthDataProvider
    ) throws Exception {
      InputStream in = null;
      OutputStream out = null;
      try {
        // The target file is created and truncated before the source is opened, so a failed open
        // still leaves an empty file behind.
        out = new FileOutputStream(toWorkFile(aWorkDir, aData.getName()), false);
        in = aData.getUri().toURL().openStream();
        byte buffer[] = new byte[KB_64];
        int len;

        long protractedDelta = 60000 / 6;
        long protracted = System.currentTimeMillis();

        // An interrupt ends the copy early without an error, leaving a partial file.
        while (!interrupted && (len = in.read(buffer)) >= 0) {
          out.write(buffer, 0, len);

          // keep the request alive while downloading
          if (System.currentTimeMillis() - protracted > protractedDelta) {
            // Extends the request during a long download, so it stays open while the data arrives.
            EOMSInputUtil.setAuth(aRemoteAuthentication);
            aService.protractRequest(aRequestID);
            protracted = System.currentTimeMillis();
          }
        }
      } finally {
        Streams.closeSilently(out);
        Streams.closeSilently(in);
      }
    }

    private void localizeJobDataFTP(
      JobData aData,
      File aWorkDir,
      String aRequestID,
      Authentication aRemoteAuthentication,
      JobDataRequestService aService,
      WorkerAuthenticationDataProvider aURLAuthDataProvider
    ) throws Exception {
      URL url = aData.getUri().toURL();

      // Chooses FTPSClient only when the URL protocol is FTPS in any letter case; every other
      // protocol routed here uses plain FTP.
      FTPClient c = url.getProtocol().equalsIgnoreCase("FTPS") ? new FTPSClient() : new FTPClient();

      try {
        // Only the host is taken from the URL; a port in it is not used.
        // the port of the job data's URL, as the SFTP branch takes it
        c.connect(url.getHost(), url.getPort() > 0 ? url.getPort() : c.getDefaultPort());

        // Checks the server greeting after connecting; a reply that is not a positive completion
        // throws before login.
        int reply;
        reply = c.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
          throw new RuntimeException("invalid ftp-reply: " + reply);
        }

        // Uses the transfer credentials that localizeJobData passes in. login's boolean result is
        // not read; the reply code check below decides whether to go on.
        c.login(aURLAuthDataProvider.getUser(), aURLAuthDataProvider.getPassword());

        reply = c.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
          throw new RuntimeException("invalid ftp-reply: " + reply);
        }

        // Binary mode sends the bytes unchanged, with no line-ending conversion.
        c.setFileType(FTP.BINARY_FILE_TYPE);

        InputStream in = null;
        OutputStream out = null;

        try {

          out = new FileOutputStream(toWorkFile(aWorkDir, aData.getName()), false);

          in = c.retrieveFileStream(url.getPath());

          byte buffer[] = new byte[KB_64];
          int len;

          long protractedDelta = 60000 / 6;
          long protracted = System.currentTimeMillis();

          while (!interrupted && (len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);

            // keep the request alive while downloading
            if (System.currentTimeMillis() - protracted > protractedDelta) {
              EOMSInputUtil.setAuth(aRemoteAuthentication);
              aService.protractRequest(aRequestID);
              protracted = System.currentTimeMillis();
            }
          }

        } finally {
          Streams.closeSilently(out);
          Streams.closeSilently(in);
        }

      } finally {
        // Disconnects only an open connection, and ignores a failure to disconnect so that any
        // earlier exception from the transfer is the one that propagates.
        if (c.isConnected()) {
          try {
            c.disconnect();
          } catch (IOException ignore) {}
        }
      }
    }

    private void localizeJobDataSFTP(
      JobData aData,
      File aWorkDir,
      String aRequestID,
      Authentication aRemoteAuthentication,
      JobDataRequestService aService,
      WorkerAuthenticationDataProvider aTransferAuthDataProvider
    ) throws Exception {
      SFTPClient client = null;
      try {
        URL url = aData.getUri().toURL();

        client = new SFTPClient();
        client.setSshServer(url.getHost());
        // URL.getPort returns -1 when the URL has no port, so 22 is used then.
        client.setSshPort(url.getPort() > 0 ? url.getPort() : 22);
        client.setSshUser(aTransferAuthDataProvider.getUser());
        client.setSshPassword(aTransferAuthDataProvider.getPassword());
        client.setRepeatLogon(REPEAT_SFTP_LOGON);
        client.setSshPath(null);
        client.setSshRepeatTimeOut(REPEAT_SFTP_TIMEOUT);
        client.connect();

        InputStream in = null;
        OutputStream out = null;

        try {

          out = new FileOutputStream(toWorkFile(aWorkDir, aData.getName()), false);

          String path = url.getPath();
          // Strips a single leading slash before handing the path to the client, so /in/a.pdf is
          // requested as in/a.pdf.
          path = path.startsWith("/") ? path.substring(1) : path;
          in = client.openInputStream(path);

          byte buffer[] = new byte[KB_64];
          int len;

          long protractedDelta = 60000 / 6;
          long protracted = System.currentTimeMillis();

          while (!interrupted && (len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);

            // keep the request alive while downloading
            if (System.currentTimeMillis() - protracted > protractedDelta) {
              EOMSInputUtil.setAuth(aRemoteAuthentication);
              aService.protractRequest(aRequestID);
              protracted = System.currentTimeMillis();
            }
          }

        } finally {
          Streams.closeSilently(out);
          Streams.closeSilently(in);
        }

      } finally {

        // The client exists only when the URL was parsed; any Throwable from disconnect is
        // ignored.
        if (client != null) {
          try {
            client.disconnect();
          } catch (Throwable ignore) {}
        }
      }
    }

    /**
     * Chooses the transfer by URI scheme, ignoring letter case: FTP and FTPS go to the FTP path,
     * SFTP to the SFTP path, and every other scheme, such as http or file, is read through
     * URL.openStream.
     */
    private void localizeJobData(
      JobData aData,
      File aWorkDir,
      String aRequestID,
      Authentication aEOMSInputAuthentication,
      JobDataRequestService aService,
      WorkerAuthenticationDataProvider aTransferAuthDataProvider
    ) throws Exception {
      URI uri = aData.getUri();

      if (uri.getScheme().equalsIgnoreCase("FTP") || uri.getScheme().equalsIgnoreCase("FTPS")) {
        localizeJobDataFTP(aData, aWorkDir, aRequestID, aEOMSInputAuthentication, aService,aTransferAuthDataProvider);
      } else if (uri.getScheme().equalsIgnoreCase("SFTP")) {
        localizeJobDataSFTP(aData, aWorkDir, aRequestID, aEOMSInputAuthentication, aService,aTransferAuthDataProvider);
      } else {
        localizeJobDataURL(aData, aWorkDir, aRequestID, aEOMSInputAuthentication, aService,aTransferAuthDataProvider);
      }
    }

    /**
     * Registers this element for interrupts, evaluates the attributes, fetches the data and,
     * unless interrupted, registers the request as the element's object. The timeout value must be
     * an Integer, and the workdir value a File.
     */
    @Override
    public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
      try {

        interrupted = false;

        aContext.addInterruptListener(this);

        Object result = timeoutExpression.evaluate(aContext);
        if (result != null) {
          timeout = (Integer) result;
        }

        String job = EOMSInputUtil.toJobID(jobExpression.evaluate(aContext));
        // A job expression that yields no job ID ends the run with an RCMLRuntimeException before
        // any service is contacted.
        if (job == null) {
          throw new RCMLRuntimeException("job-id is null");
        }

        File dir = (File) workDir.evaluate(aContext);

        ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);

        long start = System.currentTimeMillis();
        Request<JobDataRequestBody> request = getJobData(job, dir, processInstance);
        long stop = System.currentTimeMillis();

        // Neither the execution time nor the result is recorded after an interrupt, so later
        // elements see no object registered for this one.
        if (!interrupted) {
          Map<String,Object> p = new HashMap<String,Object>();
          p.put("eoms-input.job-data.execution-time",new Long(stop - start));
          EOMSInputUtil.sendUpdate(processInstance,p,30000L);

          registerElementObject(aContext, request);
        }

      } catch(RCMLRuntimeException e) {
        throw e;
      } catch (Throwable t) {
        // Every failure other than an RCMLRuntimeException is wrapped in one, with its message in
        // the text. The listener is removed in all cases.
        throw new RCMLRuntimeException("can not query job-data from eoms-input: " + t.getMessage(), t);
      } finally {
        aContext.removeInterruptListener(this);
      }
    }

    @Override
    public void onInterrupt() {
      // Only sets the flag; the running loops check it and stop at their next step.
      interrupted = true;
    }
  }
}
