/*
 * Compiles an RCML element that polls the AKI query service for the state of a submitted spool job
 * until the worker hint says to stop. Compile turns the required job and interval attributes into
 * expressions. interpret evaluates them and takes the spool ID from the AKISubmitResult the job
 * expression yields. Each round it queries the job, pushes the aki.query.* results as process
 * properties and asks the hint service what to do. REPEAT waits and queries again, ABORT records
 * the spooler status and throws, and any other action records the status and ends polling.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.aki;

import com.welreren.oms.aki.AKIJobQueryResult;
import com.welreren.oms.aki.AKIJobQueryService;
import com.welreren.oms.aki.AKISubmitResult;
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
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class AKIQueryElement extends AbstractElementCompiler {


	@Override
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		final CompiledAKIQueryElement submit = new CompiledAKIQueryElement(aElement);
		submit.jobExpression = new ObjectExpression(aElement.requiredAttribute("job"));
		// The interval counts seconds, since each wait step below sleeps 1000 ms.
		submit.intervalExpression = new IntegerExpression(aElement.requiredAttribute("interval"));
		aContext.addCompiledElement(submit);
	}

	class CompiledAKIQueryElement extends AbstractCompiledElement implements InterruptedListener {
		
		/**
		 * onInterrupt writes this flag; both the polling loop and the wait loop read it, and
		 * volatile makes a write from another thread visible to them.
		 */
		private volatile boolean interrupted;		
		
		private ObjectExpression jobExpression;
		private IntegerExpression intervalExpression;
		
		protected CompiledAKIQueryElement(RCMLElement aElement) {			
			super(aElement);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			try {
				interrupted = false;
				aContext.addInterruptListener(this);
				
				// The job expression must yield an AKISubmitResult; any other object fails the
				// cast, and the outer catch wraps the failure.
				AKISubmitResult submitResult = (AKISubmitResult) jobExpression.evaluate(aContext);
				
				// Evaluated once before polling, so every round waits the same interval; a null
				// value fails on unboxing in the wait loop.
				Integer  repeatInterval = intervalExpression.evaluate(aContext);				
				
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				Map processProperties = processInstance.getProcess().getProperties();				
				
				
				AKIJobQueryService queryService = (AKIJobQueryService) processInstance.getApplicationContext().getBean("akiQueryService");
				
				AKIWorkerHintService hintService = (AKIWorkerHintService)processInstance.getApplicationContext().getBean("akiWorkerHintService");
				
				
				boolean stopQuery = false;
				
				while (  interrupted == false &&  stopQuery == false ) {
					List<String> jobs = new ArrayList<String>();
					jobs.add(submitResult.getNtSpoolID());

					Map<String ,String> queryProperties = new HashMap<String, String>();
					// The destination IP is reread from process properties on every round and sent
					// under the option key -n.
					String value = (String) processProperties.get("oms.spooler.sap.destination-ip");
					queryProperties.put("-n",value);
					
					Map<String,AKIJobQueryResult> queryResultMap = queryService.queryJob(jobs, queryProperties);
					
					// The result map is keyed by spool ID; a missing entry makes the next lines
					// throw a NullPointerException, which the outer catch wraps.
					AKIJobQueryResult queryResult = queryResultMap.get(submitResult.getNtSpoolID());
							
					Map<String,Object> properties = new HashMap<String,Object>();
					properties.put("aki.query.message", queryResult.getMessage());
					properties.put("aki.query.nt-spool-id", queryResult.getNtSpoolID());
					properties.put("aki.query.time-expectation", queryResult.getTimeExpectation());
					properties.put("aki.query.version", queryResult.getVersion());
					properties.put("aki.query.area-code", queryResult.getAreaCode());
					properties.put("aki.query.class-code", queryResult.getClassCode());
					properties.put("aki.query.job-state-code",  queryResult.getJobStateCode());
					properties.put("aki.query.printed-pages", queryResult.getPrintedPages());					
					properties.put("aki.query.queue-position", queryResult.getQueuePosition());
					properties.put("aki.query.result-code", queryResult.getResultCode());
					
					processInstance.getRuntimeEnvironment().pushNewProperties(properties);

					AKIWorkerHint hint = hintService.getHint(queryResult);
					switch ( hint.getAction() ) {
					// With interval 5 and an interrupt 2.3 s into the wait, the third sleep ends,
					// the check fails and the outer loop then stops too; an interval of zero or
					// less means the next query follows at once.
					case REPEAT:
							// we need to do that in cycles, to check interruped in more faster way
							for ( int i = 0 ; i < repeatInterval && interrupted == false && stopQuery == false ; i++ ) {
								// An InterruptedException from this sleep is wrapped by the outer
								// catch into an RCMLRuntimeException.
								Thread.sleep(1000);
							}
						break;
						// Although default sits between the cases, it only takes actions other
						// than REPEAT and ABORT; case order does not change which branch runs.
						default:{
							properties = new HashMap<String,Object>();
							properties.put("oms.spooler.job.status",hint.getSpoolJobStatus());
							properties.put("oms.spooler.job.message",hint.getSpoolJobHistoryMessage());
							
							processInstance.getRuntimeEnvironment().pushNewProperties(properties);
							stopQuery = true;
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
				throw new RCMLRuntimeException("can not query job from AKI: " + t.getMessage() , t);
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
