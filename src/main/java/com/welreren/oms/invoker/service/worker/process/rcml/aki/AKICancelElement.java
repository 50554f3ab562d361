/*
 * Compiles an RCML element into a step that asks the AKI cancel service to cancel the spool job
 * named by the process property aki.cancel.nt-spool-id, then publishes the outcome as process
 * properties. At run time interpret fetches the cancel and hint services from the process's
 * application context and makes the cancel call. It pushes the aki.cancel.* results, then lets the
 * worker hint choose between recording a spooler status and aborting. An interrupt listener is
 * registered for the call and removed in the finally block.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.aki;

import com.welreren.oms.aki.AKICancelResult;
import com.welreren.oms.aki.AKICancelService;
import com.welreren.oms.aki.AKIWorkerHint;
import com.welreren.oms.aki.AKIWorkerHintService;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class AKICancelElement extends AbstractElementCompiler {


	@Override
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		// The element reads no attributes; every input comes from process properties at run time.
		final CompiledAKICancelElement cancel = new CompiledAKICancelElement(aElement);
		aContext.addCompiledElement(cancel);
	}

	class CompiledAKICancelElement extends AbstractCompiledElement implements InterruptedListener {
		
		/**
		 * onInterrupt writes this flag and the loop condition reads it; volatile makes a write
		 * from another thread visible to the interpreting thread.
		 */
		private volatile boolean interrupted;		
				
		protected CompiledAKICancelElement(RCMLElement aElement) {			
			super(aElement);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			try {
				// Reset before registering, so a flag left from an earlier run of the same
				// compiled element does not skip the loop.
				interrupted = false;
				aContext.addInterruptListener(this);
				
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				Map processProperties = processInstance.getProcess().getProperties();				
				
				String ntSpoolID = (String) processProperties.get("aki.cancel.nt-spool-id");
				
				AKICancelService cancelService = (AKICancelService) processInstance.getApplicationContext().getBean("akiCancelService");
				
				AKIWorkerHintService hintService = (AKIWorkerHintService)processInstance.getApplicationContext().getBean("akiWorkerHintService");
				
				
				boolean exitLoop = false;
				
				// The switch below either sets exitLoop or throws, so the body runs at most once.
				while (  interrupted == false &&  exitLoop == false ) {
					List<String> jobs = new ArrayList<String>();
					jobs.add(ntSpoolID);

					Map<String ,String> queryProperties = new HashMap<String, String>();
					// The destination IP goes to the cancel service under the option key -n; if
					// the property is absent the value is null.
					String value = (String) processProperties.get("oms.spooler.sap.destination-ip");
					queryProperties.put("-n",value);
					
					Map<String,AKICancelResult> cancelResultMap = cancelService.cancelJob(jobs, queryProperties);
					
					// The result map is keyed by spool ID; if the requested ID has no entry, the
					// next line throws a NullPointerException, which the outer catch wraps.
					AKICancelResult cancelResult = cancelResultMap.get(ntSpoolID);
							
					Map<String,Object> properties = new HashMap<String,Object>();
					properties.put("aki.cancel.message", cancelResult.getMessage());
					properties.put("aki.cancel.nt-spool-id", cancelResult.getNtSpoolID());
					properties.put("aki.cancel.version", cancelResult.getVersion());
					properties.put("aki.cancel.area-code", cancelResult.getAreaCode());
					properties.put("aki.cancel.class-code", cancelResult.getClassCode());
					properties.put("aki.cancel.job-state-code",  cancelResult.getJobStateCode());
					properties.put("aki.cancel.result-code", cancelResult.getResultCode());
					
					processInstance.getRuntimeEnvironment().pushNewProperties(properties);

					AKIWorkerHint hint = hintService.getHint(cancelResult);
					switch ( hint.getAction() ) {
						// Every action other than ABORT, REPEAT included, records the spooler
						// status and message and ends the loop.
						default:{
							properties = new HashMap<String,Object>();
							properties.put("oms.spooler.job.status",hint.getSpoolJobStatus());
							properties.put("oms.spooler.job.message",hint.getSpoolJobHistoryMessage());
							
							processInstance.getRuntimeEnvironment().pushNewProperties(properties);
							exitLoop = true;
							}
						break;
						
					case ABORT:
						properties = new HashMap<String,Object>();
						properties.put("oms.spooler.job.status",hint.getSpoolJobStatus());
						properties.put("oms.spooler.job.message",hint.getSpoolJobHistoryMessage());
						
						processInstance.getRuntimeEnvironment().pushNewProperties(properties);						
						throw new RCMLRuntimeException("ABORT by AKI-HINT-SERVICE");
					}
				}
			} catch ( RCMLRuntimeException e) {
				// RCMLRuntimeException, including the ABORT one, passes through unwrapped; any
				// other failure is wrapped with its message.
				throw e;
			} catch (Throwable t) {
				throw new RCMLRuntimeException("can not cancel AKI job: " + t.getMessage() , t);
			} finally {
				aContext.removeInterruptListener(this);
			}
		}

		@Override
		public void onInterrupt() {
			interrupted = true;	
		}

	}
}
