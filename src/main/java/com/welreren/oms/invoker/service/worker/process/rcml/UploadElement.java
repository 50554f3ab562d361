/*
 * Implements an RCML element that uploads a file, or the matching contents of a directory, to a
 * resource destination. compile turns the element's attributes into expressions stored on a
 * CompiledUploadElement. interpret evaluates them, converts the include and exclude globs to
 * regexes, and passes everything to uploadWithRetry, which walks through directories and retries
 * each file on its own. uploadFile picks a producer type from the destination prefix, transfers
 * and commits the file, and records the resulting locator on the process instance. The producer
 * field and the interrupted flag are shared with onInterrupt under the object's lock, so an
 * interrupt either stops the current transfer or keeps the next one from starting.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.eoms.EOMSResourceLocator;
import com.welreren.oms.invoker.service.resource.local.LocalResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadElement extends AbstractElementCompiler {
  /**
   * One static logger serves all instances; messages reach it only through the UploadLogger that
   * getLogger returns when the log attribute is true.
   */
  private static Log log = LogFactory.getLog("eoms.invoker.rcml.upload");

  public UploadElement() {
  }

  public void compile(
    final RCMLElement aElement,
    final CompilerContext aContext
  ) throws RCMLCompilerException {
    CompiledUploadElement element = new CompiledUploadElement(aElement);

    // file and destination are required. The optional ones are wrapped as given, and interpret
    // replaces their null results with defaults.
    element.fileExpression = new ObjectExpression(aElement.requiredAttribute("file"));
    element.destinationExpression = new StringExpression(aElement.requiredAttribute("destination"));
    element.logExpression = new BooleanExpression(aElement.attribute("log"));
    element.retriesExpression = new IntegerExpression(aElement.attribute("retries"));
    element.retryIntervalExpression = new IntegerExpression(aElement.attribute("retry-interval"));
    element.chunkedExpression = new BooleanExpression(aElement.attribute("chunked"));
    
    // includes and excludes keep a null expression when the attribute is absent, which interpret
    // reads as include everything and exclude nothing.
    RCMLAttribute includesAttribute = aElement.attribute("includes");
    
    if (includesAttribute != null) {
      element.includesExpression = new StringExpression(includesAttribute);
    }
    
    RCMLAttribute excludesAttribute = aElement.attribute("excludes");
    
    if (excludesAttribute != null) {
      element.excludesExpression = new StringExpression(excludesAttribute);
    }
    
    aContext.addCompiledElement(element);
  }

  /**
   * Sink for per-upload progress messages; getLogger returns either a prefixing logger or a no-op
   * one, so callers never check the log flag themselves.
   */
  interface UploadLogger {
    public void log(String aMessage);
  }

  /**
   * Runtime form of one upload element; it is registered as an interrupt listener only while
   * interpret runs.
   */
  class CompiledUploadElement extends AbstractCompiledElement implements InterruptedListener {
    private ObjectExpression fileExpression;
    private StringExpression destinationExpression;
    private BooleanExpression logExpression;
    private StringExpression includesExpression;
    private StringExpression excludesExpression;
    private IntegerExpression retriesExpression;
    private IntegerExpression retryIntervalExpression;
    private BooleanExpression chunkedExpression;
    /**
     * Set by onInterrupt and read in uploadFile under this object's lock; reset outside the lock
     * at the start of each interpret, so volatile makes that reset visible.
     */
    private volatile boolean interrupted;
    /**
     * Most recently created producer, assigned under the lock in uploadFile so onInterrupt sees
     * either null or an existing producer.
     */
    private ResourceProducer producer;

    protected CompiledUploadElement(RCMLElement aElement) {
      super(aElement);
    }

    /**
     * Synchronized with the producer-creation block in uploadFile: if this runs first, no further
     * producer is created; if it runs after, the current producer is interrupted. A failure to
     * interrupt is only logged.
     */
    public synchronized void onInterrupt() {
      interrupted = true;

      if (producer != null) {
        try {
          producer.interrupt();
        }
        catch (Exception e) {
          log.warn("can't interrupt resource-producer: " + e.getMessage());
        }
      }
    }

    private UploadLogger getLogger(final InterpreterContext aContext) throws RCMLRuntimeException {
      Object result = logExpression.evaluate(aContext);

      // A missing or null log value means logging is off.
      boolean logMessage = (result != null ? ((Boolean)result).booleanValue() : false);
      UploadLogger logger;

      if (logMessage) {
        logger = new UploadLogger() {
          // The process ID is read once, when the logger is created, and prefixed to every
          // message, e.g. "[42] uploading: ...".
          private final long processID = ProcessInstance.getCurrentInstance(aContext).getProcess().getID();

          public void log(final String aMessage) {
            log.info("[" + processID + "] " + aMessage);
          }
        };
      }
      else {
        logger = new UploadLogger() {
          public void log(String aMessage) {
          }
        };
      }

      return logger;
    }

    // =======================================================================
    // AbstractCompiledElement implementation
    // =======================================================================

    public void interpret(final InterpreterContext aContext) throws RCMLRuntimeException {
      // Reset so that an interrupt from an earlier run does not block this one.
      interrupted = false;
      
      UploadLogger logger = getLogger(aContext);
      File file = (File)fileExpression.evaluate(aContext);
      if (file == null) {
        throw new RCMLRuntimeException("directory to upload can not be NULL");
      }
      Integer retries = retriesExpression.evaluate(aContext);
      if (retries == null) {
        retries = 1; // default number of retries, just one retry. i.e., 2 attempts total
      }
      // With retries 3 this gives 4 attempts; with no attribute, the default of 1 retry gives 2.
      int maxAttempts = retries + 1;
      Integer retryInterval = retryIntervalExpression.evaluate(aContext);
      if (retryInterval == null) {
        retryInterval = 1000; // default retry interval, 1 seconds
      }
      Boolean chunked = chunkedExpression.evaluate(aContext);
      if (chunked == null) {
        chunked = false; // default: single-part upload
      }
      ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
      String destination = destinationExpression.evaluate(aContext);
      // Lists are comma separated, e.g. "*.log, *.txt". Without includes every name matches "*",
      // which becomes ".*"; without excludes the empty array rejects nothing.
      String[] includes = includesExpression != null ? includesExpression.evaluate(aContext).split(",") : new String[]{"*"};
      String[] excludes = excludesExpression != null ? excludesExpression.evaluate(aContext).split(",") : new String[0];
      // Globs become Java regexes. The dot is escaped before "*" is expanded, because doing it
      // afterwards would turn the dot of ".*" into a literal. Example: "*.log" becomes "*\.log",
      // then ".*\.log"; "a?.txt" becomes "a.\.txt".
      for (int i=0; i<includes.length; i++) {
        includes[i] = includes[i].trim()
          .replace(".","\\.") //1. first, replace .-symbol by \.
          .replace("*",".*") //2. second, replace *-symbol by .*
          .replace("?","."); //3. third replace ?-symbol by .
      }
      // Excludes go through the same conversion as includes.
      for (int i=0; i<excludes.length; i++) {
        excludes[i] = excludes[i].trim()
          .replace(".","\\.") //1. first, replace .-symbol by \.
          .replace("*",".*") //2. second, replace *-symbol by .*
          .replace("?","."); //3. third replace ?-symbol by .
      }

      
      // The listener is added only after every expression has been evaluated, and it is removed in
      // finally, so it never outlives this call.
      aContext.addInterruptListener(this);
      try
      {
        // Only the spooler-http branch of uploadFile reads these settings; the by-parts producer
        // takes its own attempt count and interval from them.
        Map<String, Object> otherParams = new HashMap<String,Object>();
        otherParams.put("eoms.service.resource.spooler.upload-by-parts",chunked);
        otherParams.put("eoms.service.resource.spooler.upload-by-parts.max-attempts",maxAttempts);
        otherParams.put("eoms.service.resource.spooler.upload-by-parts.retry-interval",retryInterval);
        uploadWithRetry(maxAttempts, file, processInstance, destination, includes, excludes, logger, retryInterval, otherParams);
      } catch (Throwable t) {
        // Every failure, including the RCMLRuntimeException thrown after the last retry, is
        // wrapped once more here.
        throw new RCMLRuntimeException("can not upload data",t);
      } finally {
        aContext.removeInterruptListener(this);
      }

    }

    private void uploadWithRetry(
      int aMaxAttempts,
      File aFile, 
      ProcessInstance aProcessInstance,
      String aDestination, 
      String[] aIncludes,
      String[] aExcludes,
      UploadLogger aLogger, 
      int aRetryInterval,
      Map<String,Object> aOtherParams 
    ) throws Throwable {
      // Directories recurse through uploadDirectory, while each plain file gets its own retry
      // budget.
      if(aFile.isDirectory()){
        uploadDirectory(aMaxAttempts, aFile, aProcessInstance, aDestination, aIncludes, aExcludes, aLogger, aRetryInterval, aOtherParams);
      } else {
        uploadFileWithRetry(aMaxAttempts, aFile, aProcessInstance, aDestination, aIncludes, aExcludes, aLogger, aRetryInterval, aOtherParams);
      }
    }

    private void uploadDirectory(
      int aMaxAttempts,
      File aFile,
      ProcessInstance aProcessInstance,
      String aDestination, 
      String[] aIncludes,
      String[] aExcludes,
      UploadLogger aLogger, 
      int aRetryInterval,
      Map<String,Object> aOtherParams 
    ) throws Throwable {
      if(!aFile.isDirectory()) throw new IllegalArgumentException("aFile should be a directory");
      aLogger.log("uploading: directory[" + aFile.getName() + "], destination[" + aDestination + "]");
      // Includes also apply to subdirectory names, so a subdirectory is only descended into when
      // its name matches an include. Files from every level go to the same destination.
      File[] files = listFilesWithIncludes(aFile, aIncludes, aLogger);
      // listFiles may return null when the directory cannot be read; filterFilesByExcludes turns
      // that into an empty array, and the loop then uploads nothing.
      files = filterFilesByExcludes(files, aExcludes, aLogger);
      for (File f: files) {
        uploadWithRetry(aMaxAttempts, f, aProcessInstance, aDestination, aIncludes, aExcludes, aLogger, aRetryInterval, aOtherParams);
      }
    }
    
    /**
     * Filters by name only, through the FilenameFilter, and logs each accept or reject.
     */
    private File[] listFilesWithIncludes(File aParentDir, final String[] aIncludes, final UploadLogger aLogger) {
      if(!aParentDir.isDirectory()) throw new IllegalArgumentException("aParentDir should be a directory");
      return aParentDir.listFiles(new FilenameFilter(){
        @Override
        public boolean accept(File aDir, String aName) {
          // accepted as soon as any include pattern matches
          String include = filterFileName(aName, aIncludes);
          if (include != null) {
            aLogger.log("accepted by include["+ include +"]: " + aName);
            return true;
          } else {
            aLogger.log("rejected by include: " + aName);
            return false;
          }
        }
      });
    }

    /**
     * Keeps the input order and drops each file whose name matches any exclude.
     */
    private File[] filterFilesByExcludes(File[] aFiles, String[] aExcludes, UploadLogger aLogger) {
      List<File> filtered = new ArrayList<File>();
      if (aFiles != null) {
        for (File f: aFiles) {
          //should be false on first match
          String exclution = filterFileName(f.getName(), aExcludes);
          if(exclution != null) {
            aLogger.log("rejected by exclude["+ exclution +"]: " + f.getName());
          } else {
            filtered.add(f);
          }
        }
      }
      return filtered.toArray(new File[filtered.size()]);
    }
    
    //TODO cache regex patterns
    //TODO think about change of pattern syntax (glob, reg exp, perl regexp)
    private String filterFileName(String aFileName, String[] aFilters){
      // Returns the first pattern that matches, or null. String.matches must match the whole name,
      // so ".*\.log" accepts "a.log" but not "a.log.1".
      for(String next: aFilters){
        if(aFileName.matches(next)){
          return next;
        }
      }
      return null;
    }
    
    private void uploadFileWithRetry( 
      int aMaxAttempts,
      File aFile, 
      ProcessInstance aProcessInstance,
      String aDestination, 
      String[] aIncludes,
      String[] aExcludes,
      UploadLogger aLogger, 
      int aRetryInterval,
      Map<String,Object> aOtherParams 
    ) throws Throwable {
      boolean uploaded = false;
      // Ends on the first success or after aMaxAttempts. With 2 attempts: attempt 1 fails, logs
      // attempt[2] and sleeps aRetryInterval milliseconds; attempt 2 fails and throws. Each
      // attempt creates a new producer.
      for(int attempt=1; attempt <= aMaxAttempts && !uploaded; attempt++){
        try{
          uploadFile(aFile, aProcessInstance, aDestination, aIncludes, aExcludes, aLogger, aOtherParams);
          uploaded = true;
        }catch(Throwable t){
          if(attempt >= aMaxAttempts){
            aLogger.log(
              "upload retries failed:" 
              + " file["+aFile.getName()+"]" 
              + ", error["+t.getMessage()+"]"
              + ", max attempts["+aMaxAttempts+"]"
            );
            throw new RCMLRuntimeException("can not upload data", t);
          } else {
            aLogger.log(
              "upload failed -> retry:" 
              + " file["+aFile.getName()+"]" 
              + ", error["+t.getMessage()+"]"
              + ", attempt["+(attempt+1)+"]"
              + ", max attempts["+aMaxAttempts+"]"
            );
            // If the thread is interrupted during the sleep, InterruptedException propagates from
            // this catch block and ends the upload.
            Thread.sleep(aRetryInterval);
          }
        }
      }

    }
    
  
    private void uploadFile(
      File aFile, 
      ProcessInstance aProcessInstance,
      String aDestination, 
      String[] aIncludes,
      String[] aExcludes,
      UploadLogger aLogger, 
      Map<String,Object> aOtherParams 
    ) throws Throwable {

      aLogger.log("uploading: file[" + aFile.getName() + "], destination[" + aDestination + "]");

      ResourceProducerHints hints = new ResourceProducerHints();
      Properties properties = new Properties();

      // The producer type is chosen by destination prefix, checked in this order, with local as
      // the fallback. Each locator is parsed from the destination plus a fixed stub name, and only
      // its system and location parts are read.
      if (aDestination.startsWith(SpoolerResourceLocator.PREFIX)) {
        SpoolerResourceLocator locator = SpoolerResourceLocator.valueOf(aDestination + ":parser-stub.dat");

        // Files land in a per-process folder "eoms.<process id>" under the locator's data home.
        String folder = locator.getDataHome() + File.separator + "eoms." + aProcessInstance.getProcess().getID();
        properties.put("oms.resource.producer", "spooler");
        properties.put("system-id", locator.getSystem("default"));
        properties.put("oms.resource.spooler.data-home", folder);
      }
      else if (aDestination.startsWith(SpoolerHTTPResourceLocator.PREFIX)) {
        SpoolerHTTPResourceLocator locator = SpoolerHTTPResourceLocator.valueOf(aDestination + ":parser-stub.dat");

        String folder = "eoms." + aProcessInstance.getProcess().getID();
        // When the map has no chunked entry this defaults to false, which selects a single-part
        // upload.
        boolean useSinglePart = !(Boolean) aOtherParams.getOrDefault("eoms.service.resource.spooler.upload-by-parts", false);
        if(useSinglePart){
          properties.put("oms.resource.producer", "spooler-http"); 
        } else {
          properties.put("oms.resource.producer", "spooler-http-by-parts");
          properties.put(
            "eoms.service.resource.spooler.upload-by-parts.max-attempts", 
            aOtherParams.get("eoms.service.resource.spooler.upload-by-parts.max-attempts")
          );
          properties.put("eoms.service.resource.spooler.upload-by-parts.retry-interval", aOtherParams.get("eoms.service.resource.spooler.upload-by-parts.retry-interval"));
        }
        properties.put("system-id", locator.getSystem("default"));
        properties.put("oms.resource.spooler-http.infojob", locator.getInfoJob());
        properties.put("oms.resource.spooler-http.spooljob", locator.getSpoolJob());
        properties.put("oms.resource.spooler-http.folder", folder);
      }
      else if (aDestination.startsWith(EOMSResourceLocator.PREFIX)) {
        EOMSResourceLocator locator = EOMSResourceLocator.valueOf(aDestination + ":parser-stub-id");

        properties.put("oms.resource.producer", "eoms");
        properties.put("system-id", locator.getSystem("default"));
      }
      else {
        LocalResourceLocator locator = LocalResourceLocator.valueOf(aDestination + ":parser-stub.dat");

        properties.put("oms.resource.producer", "local");
        properties.put("system-id", locator.getSystem("default"));
      }
      hints.setProperties(properties);

      // The interrupted check and producer creation share one lock with onInterrupt. An
      // interrupted element skips the file silently, with no error and no log.
      boolean start;
      synchronized (this) {
        start = !interrupted;
        if (start) {
          producer = aProcessInstance.getResourceProducerService().createProducer(hints);
        }
      }
      if (start) {
        try {
          // Commit runs only after a full transfer; the committed locator is then recorded on the
          // process instance.
          producer.transfer(aFile);
          // transfer done
          ResourceLocator locator = producer.commit();
          aLogger.log("upload complete: file[" + aFile.getName() + "], resource-locator[" + locator + "]");
          aProcessInstance.addCommitedResource(locator);
          // Files named exactly std.out or std.error also become the process's standard output or
          // standard error locator.
          if (aFile.getName().equals("std.out")) {
            aProcessInstance.setStandartOut(locator);
          }
          if (aFile.getName().equals("std.error")) {
            aProcessInstance.setStandartError(locator);
          }
        }
        catch (Throwable t) {
          aLogger.log("upload failed: file[" + aFile.getName() + "], error[" + t.getMessage() + "]");
          // Any transfer or commit failure rolls back the producer before rethrowing, so
          // uploadFileWithRetry sees the original error.
          producer.rollback();  
          throw t;        
        }
      }    
    }


  }
}
