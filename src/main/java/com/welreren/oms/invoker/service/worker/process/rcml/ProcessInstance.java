/*
 * Holds the state of one RCML script run and drives it: callers set the compiled script, process,
 * authentication and Spring context, then call run. Before interpreting, run gives the interpreter
 * the OS environment, system properties, exec settings and a live view of the process properties.
 * Elements running inside the script reach this instance through getCurrentInstance or the adapter
 * passed to interpret, and may register shutdown hooks. run ends with tearDown in a finally block,
 * which runs those hooks in the order they were added. A RCMLRuntimeException from the run is kept
 * in runtimeError before it is rethrown, so hooks can tell whether the script failed.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.process.client.RuntimeProcessEnvironment;
import com.welreren.oms.invoker.service.resource.ResourceFetcherService;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterAdaptable;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.ScriptBlock;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ProcessInstance {
	protected static Log log = LogFactory.getLog("eoms.invoker.rcml.process-instance");
	
	private String name;
	private CompilerOutput compiled;
	private com.welreren.oms.invoker.service.process.Process process;
	private Authentication authentication;
	private RuntimeProcessEnvironment runtimeEnvironment;
	private ApplicationContext applicationContext;
	private List<ResourceLocator> commitedResources;
	private ResourceLocator standartOut;
	private ResourceLocator standartError;
    /**
     * Modes are ordered by level, DEBUG 0 and PRODUCTION 100, so
     * PRODUCTION.isHigherOrEquals(DEBUG) is true and DEBUG.isHigherOrEquals(PRODUCTION) is false.
     */
    public static enum ExecutionMode {
		DEBUG(0), PRODUCTION(100);
		private int level;
		
		ExecutionMode(int aLevel) {
			level = aLevel;
		}
		
		public boolean isHigherOrEquals(ExecutionMode aMode) {
			return level >= aMode.level;
		}
	}
	/**
	 * Both values are handed to the interpreter in run as "exec.parser-mode" and "exec.shell";
	 * execShell stays null unless set.
	 */
	private String execParserMode = "eoms-1.3";
	private String execShell = null;
    private StringExpression executionModeExpression;
    private ExecutionMode executionMode;
    /**
     * Filled by registerShutdownHook and run in list order by tearDown.
     */
    private List<Runnable> shutdownHooks;
    /**
     * Stays null unless run catches an RCMLRuntimeException; KEEP_ON_ERROR hooks built by
     * ShutdownUtil read it.
     */
    private RCMLRuntimeException runtimeError;
	
	public ProcessInstance() {
		commitedResources = new ArrayList<ResourceLocator>();
		shutdownHooks = new ArrayList<Runnable>();
	}
	
	public void setApplicationContext(ApplicationContext aApplicationContext) {
		applicationContext = aApplicationContext;
	}
	
	public void registerShutdownHook(Runnable aRunnable) {
		if (aRunnable == null) throw new IllegalArgumentException("shutdownhook can not be NULL");
		shutdownHooks.add(aRunnable);
	}
	
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public RuntimeProcessEnvironment getRuntimeEnvironment() {
		return runtimeEnvironment;
	}
	
	public void setRuntimeEnvironment(RuntimeProcessEnvironment aRuntimeEnvironment) {
		runtimeEnvironment = aRuntimeEnvironment;
	}
	
	/**
	 * These lookups fetch the bean by name on every call, so setApplicationContext must have been
	 * called first.
	 */
	public WorkerServiceRemote getWorkerService() {
		return (WorkerServiceRemote)applicationContext.getBean("workerService");
	}
	
	public ResourceFetcherService getResourceFetcherService() {
		return (ResourceFetcherService)applicationContext.getBean("resourceFetcherService");
	}

	public ResourceProducerService getResourceProducerService() {
		return (ResourceProducerService)applicationContext.getBean("resourceProducerService");
	}

	public HttpClient getHttpClient() {
		return (HttpClient)applicationContext.getBean("httpClient");
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String aName) {
		name = aName;
	}

	public CompilerOutput getCompiled() {
		return compiled;
	}

	public void setCompiled(CompilerOutput aCompiled) {
		compiled = aCompiled;
	}

	public com.welreren.oms.invoker.service.process.Process getProcess() {
		return process;
	}
	
	public RCMLRuntimeException getRuntimeError() {
		return runtimeError;
	}

	public void setProcess(com.welreren.oms.invoker.service.process.Process aProcess) {
		process = aProcess;
	}
	
	public void setExecParserMode(String aMode) {
		execParserMode = aMode;
	}
	
	public void setExecShell(String aShell) {
		execShell = aShell;
	}
	
	public void setExecutionModeExpression(StringExpression aExpression) {
		executionModeExpression = aExpression;
	}

	/**
	 * The first call evaluates executionModeExpression, which must be set by then, and caches the
	 * result; later calls return the cached mode whatever context they pass.
	 */
	public ExecutionMode getExecutionMode(InterpreterContext aContext) throws RCMLRuntimeException {
		if (executionMode == null) {
			executionMode = evaluate(aContext, executionModeExpression);
		}
		return executionMode;
	}

	/**
	 * Empty here; run calls it before any interpreter property is defined, so an override that
	 * throws stops the run before interpretation.
	 */
	protected void setUp() throws RCMLRuntimeException {
	}
	
	protected void tearDown() {
		// Each hook runs in its own try, so a Throwable from one hook is logged as a warning and
		// the remaining hooks still run.
		for (Runnable runnable : shutdownHooks) {
			try {
				runnable.run();
			}catch(Throwable t) {
				log.warn("exception during the shutdown hook execution", t);
			}
		}
	}
	
	public void run(Interpreter aInterpreter) throws RCMLRuntimeException {
		try {
			setUp();
			aInterpreter.defineProperty("environment", new SystemEnvironment());
			aInterpreter.defineProperty("properties", new SystemProperties());
			aInterpreter.defineProperty("exec.parser-mode", execParserMode);
			aInterpreter.defineProperty("exec.shell", execShell);
			// Lookups are answered from process.getProperties() when the script reads them, so
			// values written back later, as UpdateVariableElement does, are visible to the script.
			aInterpreter.defineProperty("process", new ScriptableObject() {
				private static final long serialVersionUID = 1L;
				
				public String getClassName() { return null; }
				public Object get(String aName, Scriptable aScriptable) {
		    		return process.getProperties().get(aName);
		        }
			});
			// Elements can ask the interpreter for an adapter; only ProcessInstance.class is
			// answered, with this instance, and any other class gets null.
			aInterpreter.interpret(compiled, new InterpreterAdaptable() {
				@SuppressWarnings("unchecked")
				public Object getAdapter(Class aAdapter) {
					if (aAdapter.equals(ProcessInstance.class)) {
						return ProcessInstance.this;
					}else {
						return null;
					}
				}
			});
		}catch(RCMLRuntimeException e) {
			// The error is stored before the finally block runs tearDown, so hooks see it; other
			// exception types are not recorded.
			runtimeError = e;
			throw e;
		}finally {
			tearDown();
		}
	}
	
	public List<ResourceLocator> getCommitedResources() {
		return commitedResources;
	}
	
	public void addCommitedResource(ResourceLocator aLocator) {
		commitedResources.add(aLocator);
	}
	
	public ResourceLocator getStandartOut() {
		return standartOut;
	}
	
	public void setStandartOut(ResourceLocator aStandartOut) {
		standartOut = aStandartOut;
	}

	public ResourceLocator getStandartError() {
		return standartError;
	}
	
	public void setStandartError(ResourceLocator aStandartError) {
		standartError = aStandartError;
	}

	/**
	 * Reads process['eoms.process'] through the process object defined in run, then uses that
	 * value's string form as the name of an interpreter property expected to hold the
	 * ProcessInstance. A null id or a missing instance throws.
	 */
	public static ProcessInstance getCurrentInstance(InterpreterContext aContext) throws RCMLRuntimeException {
		Object processID = aContext.getInterpreter().executeScript(new ScriptBlock("process['eoms.process']", null));
		if (processID == null) throw new RCMLRuntimeException("process-id in current context is NULL");
		ProcessInstance processInstance = (ProcessInstance)aContext.getInterpreter().getProperty(processID.toString());
		if (processInstance == null) throw new RCMLRuntimeException("can not find in current context the process-instance with ID:  " + processID.toString());
		return processInstance;
	}

	public Authentication getAuthentication() {
		return authentication;
	}
	
	public void setAuthentication(Authentication aAuthentication) {
		authentication = aAuthentication;
	}
	
	/**
	 * Replaces the calling thread's SecurityContext with a new one holding this run's
	 * authentication; callers pair it with tearDownAuth in a finally block, as
	 * UpdateVariableElement does.
	 */
	public void setUpAuth() {
		SecurityContext ctx = SecurityContextHolder.createEmptyContext();
		ctx.setAuthentication(authentication);
		SecurityContextHolder.setContext(ctx);
	}
	
	public void tearDownAuth() {
		SecurityContextHolder.clearContext();
	}
	
	/**
	 * Keys are matched exactly and with case, so "Prod" is not found.
	 */
	private static final Map<String, ExecutionMode> MODES = new HashMap<String, ExecutionMode>();
	static {
		MODES.put("debug", ExecutionMode.DEBUG);
		MODES.put("dev", ExecutionMode.DEBUG);
		MODES.put("prod", ExecutionMode.PRODUCTION);
		MODES.put("production", ExecutionMode.PRODUCTION);
	}
	
	public static ExecutionMode evaluate(InterpreterContext aContext, StringExpression aExpression) throws RCMLRuntimeException {
		return evaluate(aContext, aExpression, ExecutionMode.PRODUCTION);
	}
	
	/**
	 * A null result gives aDefault, and a non-null result must be a MODES key or the call throws.
	 * For example, "dev" gives DEBUG, and null through the two-argument overload gives PRODUCTION.
	 */
	public static ExecutionMode evaluate(InterpreterContext aContext, StringExpression aExpression, ExecutionMode aDefault) throws RCMLRuntimeException {
		String res = aExpression.evaluate(aContext);
		ExecutionMode mode = res != null ? MODES.get(res) : aDefault;
		if (mode == null) throw new RCMLRuntimeException("illegal execution-mode[" + res + "]");
		return mode;
	}
}
