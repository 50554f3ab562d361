/*
 * Runs an OMS worker process that polls a remote work service and executes the jobs it receives as
 * processes defined in one RCML file. The static start method loads the properties and derives the
 * thread count and the capability groups from "eoms.process..." keys. It then starts one
 * AbstractWorker per consumer thread, all sharing one Spring context, and parks the main thread.
 * In each worker's run loop, consumer 0 allocates the worker descriptor and the other consumers
 * wait until one exists. Next doJob authenticates and repeatedly calls getWork, and process
 * compiles and interprets the RCML, runs the named ProcessInstance and reports a TERMINATED
 * update. Static helpers log through NULL_WORKER, so start must create it before loadProperties or
 * getConsumersNumber runs.
 */
package com.welreren.oms.invoker.service.worker.process;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.info.RuntimeInfoQuery;
import com.welreren.oms.invoker.service.process.client.KeepAliveProcessService;
import com.welreren.oms.invoker.service.process.client.RCMLRuntimeProcessEnvironment;
import com.welreren.oms.invoker.service.process.client.RuntimeProcessEnvironment;
import com.welreren.oms.invoker.service.process.client.WorkerMonitorService;
import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceFetcherService;
import com.welreren.oms.invoker.service.resource.ResourceFetcherServiceFactory;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkResponseEntry;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerServiceException;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessCompilerListener;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessLanguage;
import com.welreren.oms.invoker.spring.EOMSPropertiesProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rcml.core.RCMLInterruptedException;
import net.rcml.core.compiler.CompilerFactory;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterAdaptable;
import net.rcml.core.interpreter.InterpreterImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This class implements the OMS worker's core logic.
 * 
 * The connection interval can be configured via the "eoms.worker.sleep-time" property ("1000" is the default).
 */
public class AbstractWorker implements Runnable {
	
	/**
	 * Logging-only worker with no context or listeners, created first in start; the static helpers
	 * call NULL_WORKER.log and would fail with a NullPointerException if it were unset.
	 */
	private static AbstractWorker NULL_WORKER;
    
    /**
     * Context read by loadProperties only to obtain the propertiesProvider bean; it is destroyed
     * as soon as the values are read.
     */
    private static final String[] PROPERTIES_CONTEXT_FILES = {
        "com/welreren/oms/invoker/spring/eoms.invoker.client.properties.xml"
    }; 

	/**
	 * Copied from the provider properties into the loaded properties, then into each worker, and
	 * finally handed to every ProcessInstance.
	 */
	private static final String EXEC_PARSER_MODE_PROPERTY = "eoms.invoker.rcml.exec.parser-mode";
	private static final String EXEC_SHELL_PROPERTY = "eoms.invoker.rcml.exec.shell";

	/**
	 * Called by each consumer thread in run after build.properties is loaded; an exception thrown
	 * here reaches run's outer catch and ends that thread.
	 */
	public interface WorkerLifecycleCallback {
		/**
		 * Called after the build properties have been loaded.
		 * 
		 * @param aProperties loaded properties object
		 * @throws Exception in case of any error
		 */
		void onPropertiesLoaded(Properties aProperties) throws Exception;
	}
	
	/**
	 * start gives each worker an anonymous implementation that stores the allocated descriptor
	 * statically and counts active consumers around each non-empty batch of work.
	 */
	public interface ConsumerLifecycleListener {
		void onDescriptorAllocated(WorkerDescriptor aDescriptor);
		void onJobStarted();
		void onJobFinished();
	}
	
	/**
	 * Null for NULL_WORKER; run checks for null before calling it.
	 */
	private WorkerLifecycleCallback workerListener;
	
	/**
	 * Static and shared by all consumers, but only the worker that receives a non-null descriptor
	 * sets it, which is the managing worker. Every consumer's job callbacks update its
	 * active-consumer count.
	 */
	private static WorkerDescriptor descriptor;
	private ConsumerLifecycleListener consumerListener;
	private Log log; 
	private String workerName; 
	private Runnable shutdownHook; 
	/**
	 * One context shared by all consumers; every service is looked up from it by bean name.
	 */
	private ClassPathXmlApplicationContext context;
	/**
	 * Classpath resource name; it is prefixed with "classpath:" both for reading profiles and for
	 * compiling.
	 */
	private String rcmlFileName;    
	/**
	 * Capabilities whose group pattern matches this consumer's 1-based index, sorted by
	 * OMSWorkerCapabilityComparator.
	 */
	private List<OMSWorkerCapability> capabilities;
	/**
	 * "processId.processGroup" strings built from every group, identical for all consumers and
	 * sent only in the descriptor.
	 */
	private Set<String> workerProfiles;
	/**
	 * Pause between empty polls in milliseconds; a negative value means the sleep time from the
	 * server's response is used instead.
	 */
	private long timeout; 
	private String name;
	/**
	 * Zero-based index, sent as the consumer ID in each WorkRequest and shown in getFullName.
	 */
	private long consumerIndex;
	private int maxConsumersNumber;
	private long lastJobTimeStamp;
	/**
	 * Set to true only for consumer 0 by start; only that worker allocates and releases the
	 * descriptor.
	 */
	private boolean manageWorkerDescriptor = false;
	/**
	 * Default passed to ProcessInstance unless the parser-mode property is present.
	 */
	private String execParserMode = "eoms-1.3";
	private String execShell;
	

	/**
	 * consumer capabilities group
	 */
	private static class CapabilitiesGroup {
	    
	    /**
	     * Raw comma-separated index pattern, kept only for toString.
	     */
	    private String pattern;
	    /**
	     * Trimmed tokens of the pattern, each one being "*", a range "a-b" or a single number.
	     */
	    private List<String> elements;
	    private String processId;
	    private String processGroup;
	    
	    /**
	     * For example, "1-2, 5" yields the elements ["1-2", "5"]; StringTokenizer drops empty
	     * tokens, so "1,,3" yields two elements.
	     */
	    private CapabilitiesGroup(String aPattern, String aProcessId, String aProcessGroup) {
	        pattern = aPattern;
	        processId = aProcessId;
	        processGroup = aProcessGroup;
	        elements = new ArrayList<String>();
	        StringTokenizer tokenizer = new StringTokenizer(aPattern, ",");
	        while (tokenizer.hasMoreTokens()) {
	            elements.add(tokenizer.nextToken().trim());
	        }
	    }
	    
	    /**
	     * Receives a 1-based consumer index. An element matches on "*", on an inclusive range, or
	     * on an exact number. With the elements ["1-2","5"], index 2 matches the range, index 5
	     * fails the range and then equals 5, and index 3 matches nothing and yields false.
	     */
	    private boolean matchIndex(int aIndex) {
	        Pattern rangePattern = Pattern.compile("(\\d+)-(\\d+)");
	        for (String element : elements) {
	            if ("*".equals(element)) {
	                //we've just found asterick -> element will match this 
	                return true;
	            }
	            //otherwise check the element to be in range first
	            Matcher matcher = rangePattern.matcher(element);
	            try {
	                // find() rather than matches() means a range embedded anywhere in the element
	                // counts. Digits too large for an int throw here, and the element falls
	                // through to the next test.
	                if (matcher.find() && Integer.parseInt(matcher.group(1)) <= aIndex  && Integer.parseInt(matcher.group(2)) >= aIndex) {
	                    return true;
	                }
	            }
	            catch (NumberFormatException exception) {
	            }
	            //second try if the element is a pure number
	            try {
	                // Parsing a range such as "1-2" throws here and is ignored, so an element that
	                // is neither a range nor a number never matches.
	                int idx = Integer.parseInt(element);
	                if (idx == aIndex) {
	                    return true;
	                }
	            }
	            catch (NumberFormatException exception) {
                }
	        }
	        return false;
	    }


        /**
         * @return the processID
         */
        public String getProcessID() {
            return processId;
        }

        /**
         * @return the processGroup
         */
        public String getProcessGroup() {
            return processGroup;
        }

        /**
         * @return the pattern together with the process id and group
         */
        @Override
        public String toString() {
            // Renders as "[pattern]:[id:group] ", for example "[1-2]:[build:*] ".
            StringBuffer sb = new StringBuffer();
            sb.append("[").append(pattern).append("]:[").append(getProcessID()).append(":").append(getProcessGroup()).append("] ");
	        return sb.toString();
	    }

	}
	
	
	/**
	 * Simple constructor.
	 * 
	 * @param aContext bean factory
	 * @param aLogName optional name for the logger to output with
	 * @param aWorkerName client's name used for logging
	 * @param aListener custom lifecycle listener
	 */
	private AbstractWorker(ClassPathXmlApplicationContext aContext, String aLogName, String aWorkerName, WorkerLifecycleCallback aListener) {
		// The only constructor is private; instances come from start alone.
		context = aContext;
        log = LogFactory.getLog(aLogName);
		workerName = aWorkerName;
		workerListener = aListener;
	}
	
	/**
	 * sets the worker registry and service types in the system properties and loads the client properties
	 * 
	 * @param aPropertiesFile filename to laod properties from
	 * @return loaded properties object
	 * @throws Exception
	 */
	private static Properties loadProperties(String aPropertiesFile) throws Exception {
        // Starts a throwaway context only to read the provider properties.
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(PROPERTIES_CONTEXT_FILES);
        Properties providerProperties = ((EOMSPropertiesProvider) ctx.getBean("propertiesProvider")).getProperties();

        // Empty or missing values for the registry and service types fall back to "remote". Both
        // are written to system properties, which are then also merged into the returned
        // properties.
        String workerRegistryType = providerProperties.getProperty("eoms.invoker.worker-registry", "").trim();
        if (workerRegistryType.length() == 0) {
            NULL_WORKER.log.info("eoms.invoker.worker-registry -> use default[remote]");
            workerRegistryType = "remote"; 
        }
        System.setProperty("eoms.invoker.worker-registry", workerRegistryType);
        
        String workerServiceType = providerProperties.getProperty("eoms.invoker.worker-service", "").trim();
        if (workerServiceType.length() == 0) {
            NULL_WORKER.log.info("eoms.invoker.worker-service -> use default[remote]");
            workerServiceType = "remote"; 
        }
        System.setProperty("eoms.invoker.worker-service", workerServiceType);

        ctx.destroy();

        Properties p = new Properties();
		// Reads through the system class loader, so the file must be visible on that classpath.
		p.load(ClassLoader.getSystemResourceAsStream(aPropertiesFile));
		
        // Provider values for the parser mode and shell override any same-named keys from the
        // file, but only when they are defined.
        String parserMode = providerProperties.getProperty(EXEC_PARSER_MODE_PROPERTY);
        if (parserMode != null) {
        	p.put(EXEC_PARSER_MODE_PROPERTY, parserMode);
        }
        String execShell = providerProperties.getProperty(EXEC_SHELL_PROPERTY);
        if (execShell != null) {
        	p.put(EXEC_SHELL_PROPERTY, execShell);
        }


		// System properties are merged last, so they override equal keys from the file and the
		// copied provider values.
		p.putAll(System.getProperties());
		return p;
	}
	
	
	/**
	 * Accepts "cpu-cores", "cpu-cores-xN" or a plain number, and the pattern must match the whole
	 * string. With 4 cores, "cpu-cores-x2" gives 4*2=8 and "cpu-cores" gives 4. "3" gives 3. An
	 * unparsable count or core number falls back to 1. Any result of zero or below is forced to 1.
	 */
	private static int getConsumersNumber(String aParamStr, String aCoresStr) {
        String patternStr = "cpu-cores(?:-x(\\d+)){0,1}";
        Pattern coresPattern = Pattern.compile(patternStr);
        Matcher matcher = coresPattern.matcher(aParamStr);
        int result = 1;
        if (matcher.matches()) {
            int cores = 1;
            try {
                cores = Integer.parseInt(aCoresStr);
            }
            catch (Throwable t) {
                NULL_WORKER.log.warn("can't parse cores number '" + aCoresStr + "' -> using default 1");
            }
            result = cores * (matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) : 1);
        }
        else {
            try {
                result = Integer.parseInt(aParamStr);
            }
            catch (Throwable t) {
                NULL_WORKER.log.warn("can't parse eoms.worker.consumers-number[" + aParamStr + "] -> using default 1");
            }
        }
        if (result <= 0) {
            NULL_WORKER.log.warn("eoms.worker.consumers-number should be greater than 0 -> using default 1");
            result = 1;
        }
        return result;
	}
	
	/**
	 * Loads up the client properties, starts the consumer threads and keeps running until the process is stopped.
	 * 
	 * @param aPropertiesFile filename to laod client properties from
	 * @param aWorkerName client name used for logging
	 * @param aLogName optional name of the logger to write entries into
	 * @param aContextFiles list of spring context resources containing client's beans
	 * @param aRCMLFile rcml resource to run as jobs
	 * @param aListener lifecycle callback
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
    public static void start(String aPropertiesFile, String aWorkerName, String aLogName, String[] aContextFiles, String aRCMLFile, 
            WorkerLifecycleCallback aListener) throws Exception {
		ClassPathXmlApplicationContext context = null;
		// Set before the first logger is obtained, which happens when NULL_WORKER is created on
		// the next lines.
		System.setProperty("log4j1.compatibility", "true");
		try {
            // Must come before loadProperties and getConsumersNumber, because both log through
            // NULL_WORKER.
            NULL_WORKER = new AbstractWorker(null, aLogName, aWorkerName, null);
            
	        // Paired with dispose both in this method's finally and in the JVM shutdown hook.
	        ProcessLanguage.initialize();
	        
			final Properties p = loadProperties(aPropertiesFile);
	        String consumerName = p.getProperty("eoms.worker.name", "eoms-worker");
	        // Runtime facts are used both for logging and for "processors.count", which drives the
	        // "cpu-cores" setting.
	        Map<String, String> runtimeProps = new RuntimeInfoQuery()
                .withExtraProperties(
                        new RuntimeInfoQuery.VersionPropertiesLoader(
                                "eoms.worker.version", 
                                "com/welreren/oms/invoker/build.properties")).query();

	        String consumersProperty = p.getProperty("eoms.worker.consumers-number", "1").trim();
	        final int consumersNumber = getConsumersNumber(consumersProperty, runtimeProps.get("processors.count")); 

	        // A non-numeric sleep-time throws here and aborts start before any thread is created.
	        final long timeout = Long.parseLong(p.getProperty("eoms.worker.sleep-time", "1000"));
		    List<CapabilitiesGroup> capabilityGroups = getConsumerCapabilitiesGroups(p);
		    // With no "eoms.process..." keys no capability exists, so start refuses to run.
		    if (capabilityGroups.size() == 0) {
		        throw new RuntimeException("consumer capalities are not defined - makes no sense to request work");
		    }
	        
		    NULL_WORKER.log.info("------------------- SYSTEM PROPERTIES -------------------");
	        Properties systemProperties = System.getProperties();
	        for (Object next : systemProperties.keySet()) {
	            // Only keys beginning with "java." or "os." are logged; the comparison ignores
	            // case.
	            String key = next.toString().toLowerCase();
	            if (key.startsWith("java.") || key.startsWith("os.")) {
	                NULL_WORKER.log.info(next + "=" + systemProperties.get(next));
	            }
	        }
	        NULL_WORKER.log.info("");
	        NULL_WORKER.log.info("------------------- RUNTIME INFORMATION -------------------");
	        for (Map.Entry<String, String> e : runtimeProps.entrySet()) {
	            NULL_WORKER.log.info(e.getKey() + ": " + e.getValue());
	        }
	        NULL_WORKER.log.info("");
	        NULL_WORKER.log.info("------------------- START -------------------");
	        NULL_WORKER.log.info("worker-name: " + consumerName);
	        NULL_WORKER.log.info("worker-timeout: " + timeout);
	        NULL_WORKER.log.info("worker-capabilites: " + dumpConsumerCapabilitiesGroups(capabilityGroups));
	        NULL_WORKER.log.info("worker-threads: " + consumersNumber + (consumersProperty.startsWith("cpu-cores") ? " (" + consumersProperty + ")" : ""));
	        NULL_WORKER.log.info("------------------- START -------------------");
	        
	        if (consumersNumber < 1) {
	            throw new RuntimeException("worker-threads[" + consumersNumber + "] can't be less than 1");
	        }
	        
	        // Created only after the properties are validated; all consumers share this one
	        // context.
	        context = new ClassPathXmlApplicationContext(aContextFiles);
	        
	        List<AbstractWorker> consumers = new ArrayList<AbstractWorker>();
	        // Shared counter behind the active-consumer count that the listeners write into the
	        // static descriptor.
	        final AtomicInteger activeConsumers = new AtomicInteger(0);
	        
	        for (int i = 0; i < consumersNumber; i++) {
	            AbstractWorker worker = new AbstractWorker(context, aLogName, aWorkerName, aListener);
	            worker.setRcmlFileName(aRCMLFile);
	            worker.setTimeout(timeout);
	            // Passes the zero-based i, which getConsumerCapabilities converts to a 1-based
	            // index for the patterns.
	            worker.setCapabilites(getConsumerCapabilities(capabilityGroups, i));
	            worker.setWorkerProfiles(getProfiles(capabilityGroups));
	            worker.setLastJobTimeStamp(System.currentTimeMillis());
	            worker.setName(consumerName);
	            worker.setConsumerIndex(i);
	            worker.setMaxConsumersNumber(consumersNumber);

				String parserMode = p.getProperty(EXEC_PARSER_MODE_PROPERTY);
				if (parserMode != null) {
					worker.setExecParserMode(parserMode);
				}
				
				String execShell = p.getProperty(EXEC_SHELL_PROPERTY);
				if (execShell != null) {
					worker.setExecShell(execShell);
				}

	            
	            worker.setConsumerListener(new ConsumerLifecycleListener() {
                    
                    @Override
                    public void onDescriptorAllocated(WorkerDescriptor aDescriptor) {
                        AbstractWorker.descriptor = aDescriptor;
                    }
                    
                    @Override
                    public void onJobStarted() {
                        if (descriptor != null) {
                            descriptor.setActiveConsumers(activeConsumers.incrementAndGet());
                        }
                    }
                    
                    @Override
                    public void onJobFinished() {
                        if (descriptor != null) {
                            descriptor.setActiveConsumers(activeConsumers.decrementAndGet());
                        }
                    }
                });
	            
	            
	            // Exactly one consumer manages the descriptor; the others wait in
	            // allocateWorkerDescriptor until it exists.
	            worker.setManageWorkerDescriptor(i == 0);
	            Thread t = new Thread(worker);
	            // For example "eoms-worker[0]@<hash>", which keeps threads with equal names
	            // distinguishable.
	            t.setName(worker.getFullName() + "@" + t.hashCode());
	            t.start();
	            consumers.add(worker);
	        }
	        
	        // Registered after every thread has started, so the hook sees the complete consumer
	        // list.
	        addShutdownHook(context, consumers);
	        
	        // Keeps the main thread alive, and with it the context. The finally block runs only if
	        // this thread is interrupted or something above throws.
	        while (true) {
	            Thread.sleep(1000);
	        }
	        
		}
		finally {
		    if (context != null) {
		        context.close();
		    }
	        ProcessLanguage.dispose();
		}
	}

    /**
     * At JVM exit, each consumer first interrupts its currently running process through
     * onShutdownHook. Then the shared context is closed and ProcessLanguage is disposed, in that
     * order.
     */
    private static void addShutdownHook(final ClassPathXmlApplicationContext aContext, final List<AbstractWorker> aConsumers) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                for (AbstractWorker consumer : aConsumers) {
                    consumer.onShutdownHook();
                }
                aContext.close();
                ProcessLanguage.dispose();
            }
        });
    }
    
    /**
     * Builds one "id.group" string per group, for example "build.*"; the set collapses duplicates
     * from groups with different index patterns.
     */
    private static Set<String> getProfiles(List<CapabilitiesGroup> aCapabilitiesGroups) {
        Set<String> result = new HashSet<String>();
        if (aCapabilitiesGroups != null) {
            for (CapabilitiesGroup group : aCapabilitiesGroups) {
                result.add(group.getProcessID() + "." + group.getProcessGroup());
            }
        }
        return result;
    }


    /**
     * reads the process ids from the rcml file without compiling it.
     *
     * @param aRcmlFile rcml file to read
     * @return set of rcml profiles, empty if the file can't be parsed
     */
    private static Set<String> getRCMLProfiles(File aRcmlFile) {
        // Collects the id attribute of each <process> element directly under the root. A file that
        // fails to parse yields an empty set rather than an error.
        Set<String> result = new HashSet<String>();
        SAXReader reader = new SAXReader();
        Document document;
        try {
            document = reader.read(aRcmlFile);
        } catch (DocumentException e) {
            return result;
        }
        Iterator<Element> i = document.getRootElement().elementIterator("process");
        while (i.hasNext()) {
            result.add(i.next().attributeValue("id"));
        }
        return result;
    }
    
    /**
     * Only services that are AbstractResourceServiceRegistry instances contribute descriptors; any
     * other fetcher is skipped.
     */
    private static List<ResourceProducerServiceDescriptor> describeResourceFetcherServices(Collection<ResourceFetcherService> aServices) {
        List<ResourceProducerServiceDescriptor> result = new ArrayList<ResourceProducerServiceDescriptor>();
        for (ResourceFetcherService service : aServices) {
            if (service instanceof AbstractResourceServiceRegistry) {
                AbstractResourceServiceRegistry registry = (AbstractResourceServiceRegistry) service;
                result.addAll(registry.getProducerServiceDescriptors());
            }
        }
        return result;
    }
    
	private static String dumpConsumerCapabilitiesGroups(List<CapabilitiesGroup> aCapabilitiesGroups) throws Exception {
	    StringBuffer sb = new StringBuffer();
	    for (CapabilitiesGroup g : aCapabilitiesGroups) {
	        sb.append(g.toString());
	    }
        return sb.toString();
	}
	
	private static String dumpConsumerCapabilities(List<OMSWorkerCapability> aCapabilities) {
	    StringBuffer sb = new StringBuffer();
	    for (OMSWorkerCapability c : aCapabilities) {
	        sb.append("[" + c.getProcessID() + ":" + c.getProcessGroup() + "] ");
	    }
        return sb.toString();
	}
	
	/**
	 * Every key starting with "eoms.process" but not ending in ".group" defines a group. Its value
	 * is the process id, and key+".group" gives the process group, defaulting to "*". A bracketed
	 * suffix gives the index pattern.
	 */
	private static List<CapabilitiesGroup> getConsumerCapabilitiesGroups(Properties aProperties) throws Exception {
	    List<CapabilitiesGroup> groups = new ArrayList<CapabilitiesGroup>();
        final String processKey = "eoms.process";
        final String processGroupSuffix = ".group";
	    // For "eoms.process.[1-2]", group 1 is "1-2". For "eoms.process.foo" the optional bracket
	    // part is absent, so group 1 is null and the pattern becomes "*".
	    Pattern keyPattern = Pattern.compile("eoms\\.process(?:[^\\.$]*)(?:\\.\\[([^\\]]*)\\])?");
	    for (Object keyObject : aProperties.keySet()) {
	        String key = (String) keyObject;
	        if (key.startsWith(processKey) && !key.endsWith(processGroupSuffix)) {
	            // Both values are trimmed defaults and never null, which the comparator relies on
	            // when sorting.
	            String processId = aProperties.getProperty(key, "none").trim();
	            String processGroup = aProperties.getProperty(key + processGroupSuffix, "*").trim();
	            Matcher matcher = keyPattern.matcher(key);
	            if (matcher.find()) {
	                String groupId = matcher.group(1);
	                groups.add(new CapabilitiesGroup(groupId == null ? "*" : groupId, processId, processGroup));
	            }
	        }
	    }
	    return groups;
	}
	
	/**
	 * Converts the zero-based thread index to the 1-based form used in patterns, so "[1]" selects
	 * thread 0. Sorting makes the order independent of the Properties key iteration order.
	 */
	private static List<OMSWorkerCapability> getConsumerCapabilities(List<CapabilitiesGroup> aCapabilitiesGroups, int aIndex) {
	    List<OMSWorkerCapability> result = new ArrayList<OMSWorkerCapability>();
	    for (CapabilitiesGroup group : aCapabilitiesGroups) {
	        if (group.matchIndex(aIndex + 1)) {
	            OMSWorkerCapability c = new OMSWorkerCapability();
	            c.setProcessID(group.getProcessID());
	            c.setProcessGroup(group.getProcessGroup());
	            result.add(c);
	        }
	    }
	    
	    Collections.sort(result, new OMSWorkerCapabilityComparator());
	    
	    return result;
	}
	
	public void setConsumerListener(ConsumerLifecycleListener aListener) {
	    consumerListener = aListener;
	}
	
	public void setLastJobTimeStamp(long aLastJobTimeStamp) {
	    lastJobTimeStamp = aLastJobTimeStamp;
	}
	
	public long getLastJobTimeStamp() {
	    return lastJobTimeStamp;
	}
	
	public void setRcmlFileName(String aRcmlFileName) {
	    rcmlFileName = aRcmlFileName;
	}
	
	public void setCapabilites(List<OMSWorkerCapability> aCapabilities) {
	    capabilities = aCapabilities;
	}
	
	public void setWorkerProfiles(Set<String> aWorkerProfiles) {
	    workerProfiles = aWorkerProfiles;
	}
	
	public void setTimeout(long aTimeout) {
	    timeout = aTimeout;
	}
	
	public void setName(String aName) {
	    name = aName;
	}
	
	public void setConsumerIndex(int aIndex) {
	    consumerIndex = aIndex;
	}
	
	/**
	 * For example "eoms-worker[2]", or "worker[2]" when no name was set.
	 */
	public String getFullName() {
	    String prefix = name != null ? name : "worker";
        return prefix + "[" + consumerIndex + "]";
	}
	
	public void setMaxConsumersNumber(int aMaxConsumersNumber) {
	    maxConsumersNumber = aMaxConsumersNumber;
	}
	
	public void setManageWorkerDescriptor(boolean aFlag) {
	    manageWorkerDescriptor = aFlag;
	}

	public void setExecParserMode(String aMode) {
		execParserMode = aMode;
	}

	public void setExecShell(String aShell) {
		execShell = aShell;
	}

	/**
	 * A non-managing worker polls getWorkerID once per second, logging on the 1st, 6th, 11th…
	 * attempt, and returns null once an id exists. The managing worker builds a descriptor and
	 * allocates it through the monitor service.
	 */
	private WorkerDescriptor allocateWorkerDescriptor(final Properties aBuildProperties) throws Exception {
	    
	    WorkerMonitorService workerMonitorService = (WorkerMonitorService) context.getBean("workerMonitorService");
        if (!manageWorkerDescriptor) {
            int i = 0;
            Long id;
            while ((id = workerMonitorService.getWorkerID()) == null) {
                if (i % 5 == 0) {
                    log.info("waiting for the worker-descriptor allocation");
                }
                Thread.sleep(1000);
                i++;
            }
            log.info("detected already allocated worker-descriptor with id[" + id + "]");
            return null;
        }

	    WorkerDescriptor descriptor = new WorkerDescriptor();
	    descriptor.setName(name);
	    
	    Properties properties = new Properties();
	    // Starts from all system properties and then adds the worker.* values; a build property
	    // that is absent is reported as "UNKNOWN".
	    properties.putAll(System.getProperties());
	    // Active consumers start at 0; the counter in start raises and lowers the descriptor's
	    // value as batches begin and end.
	    properties.setProperty("worker.consumer.active",  String.valueOf(0));
	    properties.setProperty("worker.consumer.max",  String.valueOf(maxConsumersNumber));
	    properties.setProperty("worker.sleeptime",  String.valueOf(timeout));
	    properties.setProperty("worker.release.name",  aBuildProperties.getProperty("release.name", "UNKNOWN"));
	    properties.setProperty("worker.build.number", aBuildProperties.getProperty("build.number", "UNKNOWN"));
	    String ip = workerMonitorService.getIP();
	    if (ip != null) {
	        properties.setProperty("worker.ip", ip);
	    }
	    
	    descriptor.setProperties(properties);
	    descriptor.setProfiles(workerProfiles);
	    
	    // Reads the RCML through getFile, which requires the classpath resource to exist as a file
	    // on disk.
	    descriptor.setRCMLProfiles(getRCMLProfiles(context.getResource("classpath:" + rcmlFileName).getFile()));
	    ResourceFetcherServiceFactory resourceFetcherServiceFactory = (ResourceFetcherServiceFactory) context.getBean("resourceFetcherServiceFactory");
	    descriptor.setResourceFetchers(describeResourceFetcherServices(resourceFetcherServiceFactory.getServices().values()));
	    
	    WorkerDescriptor result = workerMonitorService.allocate(descriptor);
	    log.info("allocated new worker-descriptor with id[" + result.getID() + "]");
	    return result;
	}

    /**
     * Only the managing worker releases the descriptor. Failures are logged rather than thrown, so
     * run's finally always goes on to the reconnect sleep.
     */
    private void releaseWorkerDescriptor() {
        if (!manageWorkerDescriptor) {
            return;
        }
        try {
            WorkerMonitorService workerMonitorService = (WorkerMonitorService) context.getBean("workerMonitorService");
            workerMonitorService.release();
        }
        catch (Exception e) {
            log.warn("can not release worker: " + e.getMessage());
        }
    }

    /**
     * A null id means no descriptor is currently allocated; doJob treats this as unregistration.
     */
    private Long getWorkerID() {
        return ((WorkerMonitorService) context.getBean("workerMonitorService")).getWorkerID();
    }

    private String getWorkerUniqueName() {
        return ((WorkerMonitorService) context.getBean("workerMonitorService")).getWorkerUniqueName();
    }

	/**
	 * method implements the core logic of the OMS worker
	 */
	@Override
	public void run() {
	    // Build properties come from the class's own loader. If that resource is absent the load
	    // fails, the outer catch logs it and the thread ends.
	    try {
        	Properties p = new Properties();
        	try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/welreren/oms/invoker/build.properties")) {
        	    p.load(in);
        	}
        	String version = p.getProperty("project.name", "UNKNOWN") + " release: " + p.getProperty("release.name", "UNKNOWN") + " build: " + p.getProperty("build.number", "0");
        	log.info("starting " + workerName + ": " + getFullName() + " -> " + version + ", capabilities: " + dumpConsumerCapabilities(capabilities));
	        if (workerListener != null) {
	            workerListener.onPropertiesLoaded(p);
	        }
	        // Each failure in allocation or in doJob is logged, the descriptor is released, and
	        // the loop retries after 10 seconds. Only an interrupted sleep leaves the loop.
	        while (true) {
	            try {
	                WorkerDescriptor descriptor = allocateWorkerDescriptor(p);
	                if (descriptor != null && consumerListener != null) {
	                    consumerListener.onDescriptorAllocated(descriptor);
	                }
	                doJob();
	            }
	            catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
	            finally {
	                releaseWorkerDescriptor();
	                log.info("reconnect timeout: 10s");
	                Thread.sleep(10000);
	            }
	        }
	    }
	    catch (Throwable t) {
	        log.error(t.getMessage(), t);
        }
	}

    /**
     * Authenticates once per call, hands the session to the keep-alive service and builds the
     * capability set once. It then polls indefinitely and returns only by throwing, which sends
     * control back to run's reconnect loop.
     */
    public void doJob() throws Exception {

        AuthenticationService auth = (AuthenticationService) context.getBean("authenticationService");

        WorkerAuthenticationDataProvider authDataProvider = (WorkerAuthenticationDataProvider) context.getBean("workerAuthenticationDataProvider");
        UsernamePasswordAuthenticationToken up = new UsernamePasswordAuthenticationToken(authDataProvider.getUser(), authDataProvider.getPassword());
        SessionTokenAuthentication session = auth.authenticate(up);
        log.info("session established");

        KeepAliveProcessService keepAliveService = (KeepAliveProcessService) context.getBean("keepAliveProcessService");
        keepAliveService.setAuthentication(session);

        if (timeout >= 0) {
            log.info("timeout: " + timeout);
        } else {
            log.info("timeout is driven by server");
        }

        WorkerServiceRemote workerService = (WorkerServiceRemote) context.getBean("workerService");

        Set<WorkerCapability> workerCapabilities = new HashSet<WorkerCapability>();
        for (OMSWorkerCapability c : capabilities) {
            WorkerCapability capability = new WorkerCapability();
            // The correlation ID is the capability object's hashCode; the process group is sent
            // under "eoms.process.group".
            capability.setCorrellationID(c.hashCode());
            Properties p = new Properties();
            p.put("eoms.process", c.getProcessID());
            p.put("eoms.process.group", c.getProcessGroup());
            capability.setProperties(p);
            workerCapabilities.add(capability);
        }

        while (true) {
            Long workerId = getWorkerID();
            // A missing id, for example after the managing worker released the descriptor, aborts
            // this session so run reconnects.
            if (workerId == null) {
                throw new RuntimeException("consumer has been already unregistered");
            }
            WorkRequest workRequest = new WorkRequest();
            workRequest.setCapabilities(workerCapabilities);
            workRequest.setWorkerID(workerId);
            workRequest.setConsumerID(consumerIndex);

            // The thread-local security context is replaced with the session before each getWork
            // call.
            SecurityContext ctx = SecurityContextHolder.createEmptyContext();
            ctx.setAuthentication(session);
            SecurityContextHolder.setContext(ctx);
            WorkResponse workResponse = workerService.getWork(workRequest);
            if (workResponse.getShouldShutdown()) {
                log.info("shutting down by command from the core");
                // System.exit runs the JVM shutdown hooks, including the one registered by
                // addShutdownHook.
                System.exit(0);
            }
            Set<WorkResponseEntry> entries = workResponse.getEntries();
            // The listener brackets the whole batch, and the finally block guarantees
            // onJobFinished even when process throws.
            if (entries != null && !entries.isEmpty()) {
                if (consumerListener != null) {
                    consumerListener.onJobStarted();
                }
                try {
                    Iterator<WorkResponseEntry> it = entries.iterator();
                    while (it.hasNext()) {
                        process(it.next(), workerService, session);
                    }
                }
                finally {
                    if (consumerListener != null) {
                        consumerListener.onJobFinished();
                    }
                }
            } else {
                // With timeout 1000, the sleep is 1000 ms. With timeout -1 and a server sleep of
                // 500, it is 500 ms. A result of 0 re-polls at once.
                long sleep = timeout >= 0 ? timeout : workResponse.getSleep();
                if (sleep > 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("no work for me -> sleep: " + sleep);
                    }
                    Thread.sleep(sleep);
                } 
            }
        }
    }
	
    /**
     * Synchronized with tearDownShutdownHook and onShutdownHook, so the JVM hook thread sees
     * either the current process's hook or none.
     */
    private synchronized void setUpShutdownHook(final ProcessInstance aProcessInstance) {
        shutdownHook = new Runnable() {
            @Override
            public void run() {
                try {
                    RuntimeProcessEnvironment runtime = aProcessInstance.getRuntimeEnvironment();
                    if (runtime != null) {
                        // Interrupting the runtime environment is how a running process is stopped
                        // when the JVM exits.
                        runtime.interrupt();
                    }
                    log.info("shutdown-hook executed: " + getFullName());
                }
                catch (Throwable t) {
                    log.error("can't execute shutdown-hook", t);
                }
            }
        };
    }

    private synchronized void tearDownShutdownHook() {
        shutdownHook = null;
    }
    
    /**
     * Runs on the JVM shutdown thread through addShutdownHook.
     */
    private synchronized void onShutdownHook() {
        if (shutdownHook != null) {
            shutdownHook.run();
        }
    }

    /**
     * For each entry, compiles the RCML file afresh and interprets it in a new child interpreter.
     * It then looks up the ProcessInstance named by the process's "eoms.process" property and runs
     * it. Whatever the outcome, the finally block reports TERMINATED with the collected
     * properties.
     */
    private void process(WorkResponseEntry aEntry, WorkerServiceRemote aWorkerService, Authentication aAuthentication) throws WorkerServiceException {
        com.welreren.oms.invoker.service.process.Process process = aEntry.getProcess();
        log.info("new job for me -> correlationID:" + aEntry.getCorrellationID() + " processID: " + process.getID());
        ProcessInstance processInstance = null;
        KeepAliveProcessService keepAliveService = null;
        String finalMessage = "unknown";
        // Stays true unless the instance runs to completion; an interruption and an ordinary error
        // both leave it true.
        boolean executionError = true;
        try {
            //compilation block
            net.rcml.core.compiler.Compiler compiler = CompilerFactory.createCompiler("process", new ProcessCompilerListener());
            Resource resource = context.getResource("classpath:" + rcmlFileName);
            CompilerOutput output = compiler.compile(resource.getURL());

            //interpretation block
            Interpreter interpreter = InterpreterImpl.getRootInterpreter().createChildInterpreter(true);
            interpreter.interpret(output, new InterpreterAdaptable() {
                public Object getAdapter(Class aAdapter) { return null; }
            });

            String rcmlProcessID = (String) process.getProperties().get("eoms.process");
            if (rcmlProcessID == null) {
                throw new RuntimeException("can not start process -> eoms.process property is not defined");
            }
            // The interpreter exposes each compiled RCML process under its id, so an id missing
            // from the file yields null and the "UNKNOWN PROCESS" error.
            processInstance = (ProcessInstance) interpreter.getProperty(rcmlProcessID);
            if (processInstance != null) {
                processInstance.setAuthentication(aAuthentication);
                processInstance.setProcess(process);
                processInstance.setApplicationContext(context);
                processInstance.setRuntimeEnvironment(new RCMLRuntimeProcessEnvironment(interpreter));
				processInstance.setExecParserMode(execParserMode);
				processInstance.setExecShell(execShell);
                
                keepAliveService = (KeepAliveProcessService) context.getBean("keepAliveProcessService");
                // Registered before running so the keep-alive service covers the whole run; the
                // finally block removes it again.
                keepAliveService.addProcess(process, processInstance.getRuntimeEnvironment());
                setUpShutdownHook(processInstance);

                processInstance.run(interpreter);
                finalMessage = "done";
                executionError = false;
            }
            else {
                throw new RuntimeException("UNKNOWN PROCESS: " + rcmlProcessID);
            }
        }
        catch (RCMLInterruptedException e) {
            finalMessage = e.getMessage();
            log.warn("process interrupted: " + process.getID() + " -> " + e.getMessage());
        }
        catch (Throwable t) {
            finalMessage = t.getMessage();
            log.info("error in process: " + process.getID(), t);
        } 
        finally {
            log.info("terminated: " + process.getID());
            // Cleared first so a JVM exit during reporting does not interrupt a process that has
            // already ended.
            tearDownShutdownHook();
            // The keep-alive service is still null when a failure happened before registration,
            // and then no runtime properties are merged.
            RuntimeProcessEnvironment runtime = keepAliveService != null ? keepAliveService.removeProcess(process) : null;
            
            UpdateRequest updateRequest = new UpdateRequest();
            Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
            updateRequest.setUpdates(updates);
            ProcessUpdate update = new ProcessUpdate(process.getID(), RuntimeProcessStatus.TERMINATED);
            
            Map<String, Object> properties = new HashMap<String, Object>();
            if (runtime != null) {
                properties.putAll(runtime.popNewProperties());            
            }
            properties.put("eoms.process.worker", getWorkerUniqueName());
            
            // An exception with a null message leaves finalMessage null, and the message key is
            // then omitted.
            if (finalMessage != null) {
                properties.put("eoms.process.message", finalMessage);
            }
            
            properties.put("eoms.process.runtime-error", executionError);
            
            // Output and standard streams are reported only when a ProcessInstance was found.
            if (processInstance != null) {
                properties.put("eoms.process.output.all", processInstance.getCommitedResources());

                properties.put("eoms.process.output.std.out", processInstance.getStandartOut());
                properties.put("eoms.process.output.std.error", processInstance.getStandartError());
            }
            update.setProperties(properties);
            updates.add(update);
            // The security context is set again before reporting, so updateStatus runs with this
            // job's authentication. An exception from updateStatus propagates through doJob to
            // run.
            SecurityContext ctx = SecurityContextHolder.createEmptyContext();
            ctx.setAuthentication(aAuthentication);
            SecurityContextHolder.setContext(ctx);
    
            aWorkerService.updateStatus(updateRequest);
        }
    }
    
    
    
    /**
     * orders capabilities by process group, then by process id
     */
    private static class OMSWorkerCapabilityComparator implements Comparator<OMSWorkerCapability> {

        @Override
        public int compare(OMSWorkerCapability aFirst, OMSWorkerCapability aSecond) {
            // Orders by group and then by id, so (fast,b) sorts before (fast,c), which sorts
            // before (slow,a).
            int res = aFirst.getProcessGroup().compareTo(aSecond.getProcessGroup());
            if (res != 0) {
                return res;
            }
            return aFirst.getProcessID().compareTo(aSecond.getProcessID());
        }
        
    }
    

}
