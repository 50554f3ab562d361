/*
 * Command-line load driver for a remote process service: it builds a Spring context from classpath
 * XML files, authenticates, opens a session and schedules a batch of processes, optionally
 * uploading a data file as each process's input. Status messages arrive over JMS in onMessage,
 * which removes terminated ids from a shared pending set while scheduleJobs polls that set until
 * it is empty. The synchronized add and remove methods allow a TERMINATED message to arrive before
 * its id is added, by parking it in finishedProcesses. While repeatTask is true, both the batch
 * and the whole connect cycle loop, with pauses between them.
 */
package com.welreren.oms.invoker;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.process.ProcessServiceRemoteClient;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.local.LocalResourceLocator;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class JobProducer implements Runnable, MessageListener{

    private static Log log = LogFactory.getLog("eoms.invoker.job-producer");
    /**
     * Gets one semicolon-separated line per scheduled process: producer name, process name,
     * process type, pid.
     */
    private static Log monitorLog = LogFactory.getLog("eoms.invoker.job-producer.monitor");

    /**
     * Spring configuration files that main passes to the constructor; run builds a fresh context
     * from them on every cycle.
     */
    private static final String[] REMOTE_CONTEXT_FILES = {
        "com/welreren/oms/invoker/spring/oms.remote.xml",
        "com/welreren/oms/invoker/spring/oms.remote.properties.xml",
        "com/welreren/oms/invoker/spring/resource.factory.xml",
        "com/welreren/oms/invoker/spring/resource.local.xml",
        "com/welreren/oms/invoker/spring/resource.spooler.xml"
    };


    private String[] contextFiles;
    private ClassPathXmlApplicationContext context;

    private String producerName;
    private long jobsNumber;
    private boolean repeatTask;
    private String processName;
    private String processType;
    private File dataFile;
    /**
     * Ids that were scheduled and are not yet reported TERMINATED; the batch is done when this set
     * is empty. Both sets are replaced per batch and are touched only under this object's monitor,
     * because onMessage may run on the JMS client's thread.
     */
    private Set<Long> processes;
    /**
     * Ids reported TERMINATED before addProcess saw them, kept so the late addProcess call cancels
     * out instead of waiting forever.
     */
    private Set<Long> finishedProcesses;

    /**
     * Only stores the files; nothing connects until run.
     */
    public JobProducer(String[] aContextFiles){
        this.contextFiles = aContextFiles;
    }

    /**
    * required params:
    * args[0] - producer name: prod01
    * args[1] - jobs number: 5
    * args[2] - repeat task: true|false
    * args[3] - process name: id1
    * args[4] - process type: aaa|bbb|ccc|none
    * args[5] - data file: none|data/xmutil.xml
    */
    public static void main(String[] aArgs) throws Exception{
        // Fewer than six arguments are rejected before any parsing; extra arguments are ignored.
        if (aArgs.length < 6){
            throw new IllegalArgumentException("please define all params: <producer-name> <jobs-number> <repeat-job> <process-name> <process-type['none' as NULL]> <data-file['none' to skip data-upload]>");
        }
        try{
            String producerName = aArgs[0];
            // A non-numeric count throws NumberFormatException, which the catch below rewraps with
            // the usage text.
            int jobsNumber = Integer.parseInt(aArgs[1]);
            // Boolean.parseBoolean never fails: anything other than "true" in any case reads as
            // false.
            boolean repeat = Boolean.parseBoolean(aArgs[2]);
            String processName = aArgs[3];
            String processType = aArgs[4];
            String fileName = aArgs[5];
            
            JobProducer producer = new JobProducer(REMOTE_CONTEXT_FILES);
            producer.setProducerName(producerName);
            producer.setJobsNumber(jobsNumber);
            producer.setRepeatTask(repeat);
            producer.setProcessName(processName);
            producer.setProcessType(processType);
            // "none" in any case means no upload; a process type of "none" is kept as the string
            // and filtered in scheduleProcess.
            File dataFile = fileName.equalsIgnoreCase("none") ? null : new File(fileName);
            producer.setDataFile(dataFile);

            // Runs on the calling thread. run catches and logs its own errors, so the catch below
            // sees only argument and setup failures.
            producer.run();
        }catch(Throwable t){
            throw new IllegalArgumentException("please define all params: <producer-name> <jobs-number> <repeat-job> <process-name> <process-type['none' as NULL]> <data-file['none' to skip data-upload]>", t);
        }
    }

    private void setProcessType(String aType){
        this.processType = aType;
    }

    public void setProcessName(String aProcessName){
        this.processName = aProcessName;
    }

    public void setRepeatTask(boolean aRepeatTask){
        this.repeatTask = aRepeatTask;
    }

    public void setDataFile(File aFile){
        this.dataFile = aFile;
    }

    public void setJobsNumber(long aJobsNumber){
        this.jobsNumber = aJobsNumber;
    }

    public void setProducerName(String aName){
        this.producerName = aName;
    }

    /**
     * Each cycle builds a new context, runs doJob and closes the context even when doJob threw. A
     * failed cycle is only logged, and with repeatTask the loop reconnects after 10 s. Only an
     * interrupt during that sleep leaves the loop, through the outer catch.
     */
    public void run(){
        try{
            do{
                try{
                    // prepare env
                    context = new ClassPathXmlApplicationContext(contextFiles);

                    // execute test processes
                    doJob();
                }catch(Throwable t){
                    log.error("can not execute task", t);
                }finally{
                    // Null only when the very first context build failed.
                    if (context != null) context.close();
                    if (repeatTask){
                        log.info("reconnect timeout: 10s");
                        Thread.sleep(10000);
                    }
                }
            }while(repeatTask);
        }catch(Throwable t){
            log.error(t.getMessage(), t);
        }
    }

    /**
     * Asks the service for a producer with oms.resource.producer=local, transfers the file and
     * returns the locator that commit gives for the stored data. On any failure the producer is
     * rolled back before the error is rethrown.
     */
    private ResourceLocator uploadData(ResourceProducerService aService, File aFile) throws Throwable{
        ResourceProducerHints hints = new ResourceProducerHints();
        Properties properties = new Properties();
        properties.put("oms.resource.producer", "local");
        hints.setProperties(properties);
        ResourceProducer producer = aService.createProducer(hints);
        try{
            producer.transfer(aFile);
            return producer.commit();
        }catch(Throwable t){
            producer.rollback();
            throw t;
        }
    }

    private Long scheduleProcess(ProcessServiceRemote aService, ResourceLocator aLocator, String aSessionToken) throws Throwable{
       // schedule process
        int priority = (int)(Math.random() * 100);
        List<String> resources = null;
        Map<String,Object> properties = new HashMap();
        properties.put("id", this.processName);
        properties.put("oms.session",aSessionToken);
        // The output prefix is "local:", so the process is told to write its results to the local
        // store.
        properties.put("oms.output",LocalResourceLocator.PREFIX);
        // The input is the locator's string form, for example "local:42:xmutil.xml".
        if (aLocator != null) properties.put("oms.input",aLocator.toString());
        // The type key is set only for a real type; null or "none" leaves it out.
        if (processType != null && !processType.equals("none")) properties.put("type", processType);
        
        return aService.scheduleProcess(priority,resources,properties); 
    }

    /**
     * Registers a session and starts a JMS client with this object as listener before anything is
     * scheduled, so status messages for the new processes can be received. Each batch schedules
     * jobsNumber processes and polls every 100 ms until all have terminated. The finally block
     * stops the client and unregisters the session even when scheduling fails.
     */
    private void scheduleJobs() throws Throwable{
        // schedule test processes
        ProcessServiceRemote processService = (ProcessServiceRemote)context.getBean("processServiceRemote");
        ResourceProducerService resourceProducerService = (ResourceProducerService)context.getBean("resourceProducerService");
        // The token is handed both to the JMS client and to every process in its oms.session
        // property.
        String sessionToken = processService.registerSession();
        ProcessServiceRemoteClient client = null;
        try{
            // register jms client
            client = new ProcessServiceRemoteClient();
            client.setSessionToken(sessionToken);
            client.setFactory((ConnectionFactory)context.getBean("jmsConnectionFactory"));
            client.setMessageListener(this);
            client.start();
            do{
                long start = System.currentTimeMillis();
                // Starts each batch with empty sets, so ids from the previous batch do not count.
                resetProcessList();
                for(long i=0; i < jobsNumber; i++){
                    log.info("------------------");
                    long localStart = System.currentTimeMillis();
                    // The data file is uploaded again for every job, so each process gets its own
                    // input locator.
                    ResourceLocator dataLocator = this.dataFile != null ? uploadData(resourceProducerService, dataFile) : null;
                    if (dataLocator != null){
                        long localStop = System.currentTimeMillis();
                        log.info("UPLOADED in: " +(localStop - localStart)+"ms.  -> "+dataLocator);
                    }
                    long pid = scheduleProcess(processService, dataLocator, sessionToken).longValue();
                    if(monitorLog.isInfoEnabled())
                        monitorLog.info(producerName+";"+processName+";"+processType+";"+pid);
                    // Taken after scheduling, so the SCHEDULED time includes the upload.
                    long localStop = System.currentTimeMillis();
                    // The TERMINATED message may already have come in; addProcess then cancels it
                    // out instead of leaving the id pending.
                    addProcess(pid);
                    log.info("SCHEDULED in: " +(localStop - localStart)+"ms.  -> "+pid);
                }
                long stop = System.currentTimeMillis();
                log.info(jobsNumber+" processes SCHEDULED in: " +(stop - start)+"ms.");

                // waiting for all started processes
                log.info("WATING for all scheduled processes...");
                // There is no timeout: this waits until every scheduled id has been reported
                // TERMINATED.
                while(!isAllProcessed()){
                    Thread.sleep(100);
                }
                stop = System.currentTimeMillis();
                // Measured from the batch start, so it covers scheduling as well as processing.
                log.info(jobsNumber+" processes are DONE in: " +(stop - start)+"ms.");
                if (repeatTask){
                    log.info("*********************** repeat job timeout: 5s. *********************");
                    Thread.sleep(5000);
                }
            }while(repeatTask);
        }finally{
            // client is null only when its constructor threw.
            if (client != null) client.stop();
            processService.unregisterSession(sessionToken);
        }
    }

    synchronized void resetProcessList(){
        processes = new HashSet<Long>();
        finishedProcesses = new HashSet<Long>();
    }

    synchronized void addProcess(long aProcessID){
        // If the id was already reported finished, the removal consumes it and nothing becomes
        // pending. For example, if TERMINATED for 17 arrives first, finishedProcesses holds {17},
        // and addProcess(17) then empties it and leaves processes unchanged.
        if (!finishedProcesses.remove(aProcessID)) processes.add(aProcessID);
    }

    synchronized void removeProcess(long aProcessID){
        // A TERMINATED id that is not pending yet is remembered so that the later addProcess can
        // cancel it.
        if (!processes.remove(aProcessID)) finishedProcesses.add(aProcessID);
    }

    synchronized boolean isAllProcessed(){
        // Only pending ids matter; leftovers in finishedProcesses do not block completion.
        return processes.isEmpty();
    }

    public String toString(){
        return "producer {name:"+this.producerName+", jobs-number: "+this.jobsNumber+", repeat: "+this.repeatTask+", process-name: "+processName+", process-type: "+this.processType+" data-file: "+(this.dataFile != null ? this.dataFile.getAbsolutePath() : "NULL")+"}";
    }

    /**
     * Authenticates through the context's authenticationService and installs the resulting session
     * in a new SecurityContext through SecurityContextHolder before scheduling, so code on this
     * thread that reads the holder sees that session.
     */
    private void doJob() throws Throwable{
        log.info("try to execute -> "+toString());
        // authenticate
        AuthenticationService auth = (AuthenticationService)this.context.getBean("authenticationService");
        UsernamePasswordAuthenticationToken up = new UsernamePasswordAuthenticationToken("user","password");
        SessionTokenAuthentication session = auth.authenticate(up);
        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
        ctx.setAuthentication(session);
        SecurityContextHolder.setContext(ctx);

        // do job
        scheduleJobs();
    }

    /**
     * Expects ObjectMessages. Any other message type fails the cast and is logged as an error, and
     * a payload that is not a Process is only warned about. Every exception is caught, so nothing
     * is thrown back into the JMS client.
     */
    public void onMessage(Message aMessage){
        try{
            ObjectMessage msg = (ObjectMessage)aMessage;
            Object result = msg.getObject();
            if (result instanceof Process){
                Process process = (Process)result;
                switch (process.getStatus()){
                    case ACTIVE :   log.info(process.getID()+" -> ACTIVE"); break;
                    case TERMINATED : {
                        // The id is removed before the log line is built, so the waiting loop can
                        // finish even if building the line fails.
                        removeProcess(process.getID());
                        StringBuffer sb = new StringBuffer(process.getID()+" -> TERMINATED");
                        sb.append(" created resources: {");
                        // Locators are joined by their string forms, for example
                        // "{local:42:out.pdf,local:43:log.txt}", or "{NONE}" when the property is
                        // absent.
                        List<ResourceLocator> locators = (List<ResourceLocator>)process.getProperties().get("eoms.process.output.all");
                        if (locators != null){
                            for(Iterator<ResourceLocator> it = locators.iterator(); it.hasNext();){
                                sb.append(it.next());
                                if(it.hasNext()) sb.append(",");
                            }
                        }else{
                            sb.append("NONE"); 
                        }
                        sb.append("}");
                        log.info(sb.toString());
                        break;
                    }
                    default : log.info(process.getID()+" -> "+process.getStatus()); break;
                }
            }else{
                this.log.warn("unknown message: "+msg);
            }
        }catch(Throwable t){
            this.log.error("can not handle message", t);
        }
    }

}
