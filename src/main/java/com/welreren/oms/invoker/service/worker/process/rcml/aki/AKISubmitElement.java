/*
 * Compiles an RCML element that submits a fetched file to the AKI submit service, retrying until
 * the worker hint accepts or aborts. Compile turns the required file attribute into an expression,
 * and interpret evaluates it to a FetchedResource. Each attempt, submit builds the option map from
 * oms.spooler.sap.* process properties and calls the service. The aki.submit.* results are then
 * pushed as process properties and the hint decides. REPEAT waits one second and resubmits, ABORT
 * records the spooler status and throws, and any other action registers the AKISubmitResult with
 * the context and ends the loop.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.aki;

import com.welreren.oms.aki.AKISubmitResult;
import com.welreren.oms.aki.AKISubmitService;
import com.welreren.oms.aki.AKIWorkerHint;
import com.welreren.oms.aki.AKIWorkerHintService;
import com.welreren.oms.invoker.service.resource.FetchedResource;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import java.util.HashMap;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class AKISubmitElement extends AbstractElementCompiler {


	@Override
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		final CompiledAKISubmitElement submit = new CompiledAKISubmitElement(aElement);
		submit.fileExpression = new ObjectExpression(aElement.requiredAttribute("file"));
		aContext.addCompiledElement(submit);
	}

	class CompiledAKISubmitElement extends AbstractCompiledElement implements InterruptedListener {
		
		private volatile boolean interrupted;		
		
		private ObjectExpression fileExpression;
		
		protected CompiledAKISubmitElement(RCMLElement aElement) {			
			super(aElement);
		}
		
		/**
		 * Maps each process property to a one-letter option key of the submit service. The map is
		 * rebuilt on every attempt, so a property changed between retries is picked up. An absent
		 * property becomes a null value, except for -r.
		 */
		protected AKISubmitResult submit(FetchedResource  aResource ,
										 AKISubmitService aSubmitService ,
										 ProcessInstance  aProcessInstance  ) throws Exception  {
			@SuppressWarnings("rawtypes")
			Map processProperties = aProcessInstance.getProcess().getProperties();
			
			Map<String,String> submitProperties = new HashMap<String, String>();
			String value = (String) processProperties.get("oms.spooler.sap.spool-id");
			submitProperties.put("-i",value);
			value = (String) processProperties.get("oms.spooler.sap.rmg");
			// A null or empty rmg falls back to OMS.SPOOLER; an empty string, for example, is sent
			// as -r OMS.SPOOLER.
			value = (value == null||value.length()==0)?"OMS.SPOOLER":value;
			submitProperties.put("-r",value);
			value = (String) processProperties.get("oms.spooler.sap.destination-printer");
			submitProperties.put("-d",value);
			value = (String) processProperties.get("oms.spooler.sap.system-id");
			submitProperties.put("-s",value);
			value = (String) processProperties.get("oms.spooler.sap.destination-ip");
			submitProperties.put("-n",value);
			value = (String) processProperties.get("oms.spooler.sap.job-priority");
			submitProperties.put("-p",value);
			value = (String) processProperties.get("oms.spooler.sap.number-of-copies");
			submitProperties.put("-c",value);
			value = (String) processProperties.get("oms.spooler.sap.user-name");
			submitProperties.put("-u",value);
			value = (String) processProperties.get("oms.spooler.sap.job-name");
			submitProperties.put("-j",value);
			value = (String) processProperties.get("oms.spooler.sap.document-name");
			submitProperties.put("-k",value);
			value = (String) processProperties.get("oms.spooler.sap.form-name");
			submitProperties.put("-x",value);
			value = (String) processProperties.get("oms.spooler.sap.debug-level");
			submitProperties.put("-m",value);
			
			// Only the resource's file is handed to the service, together with the options built
			// above.
			return aSubmitService.submitJob(aResource.getFile(), submitProperties);			
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			try {
				interrupted = false;
				aContext.addInterruptListener(this);
				
				// The file expression must yield a FetchedResource; any other object fails the
				// cast, and the outer catch wraps the failure.
				FetchedResource resource = (FetchedResource) fileExpression.evaluate(aContext);
				
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				
				AKISubmitService submitService = (AKISubmitService) processInstance.getApplicationContext().getBean("akiSubmitService");
				
				AKIWorkerHintService hintService = (AKIWorkerHintService)processInstance.getApplicationContext().getBean("akiWorkerHintService");
				
				boolean jobSubmited = false;
				
				// The flag is read only here, so an interrupt during a submit or during the
				// one-second wait takes effect before the next attempt.
				while (  interrupted == false &&  jobSubmited == false ) {
					
					AKISubmitResult result = submit( resource , submitService , processInstance);
										
					Map<String,Object> p = new HashMap<String,Object>();
					p.put("aki.submit.version", result.getVersion());
					p.put("aki.submit.class-code", result.getClassCode());
					p.put("aki.submit.area-code", result.getAreaCode());
					p.put("aki.submit.nt-spool-id", result.getNtSpoolID());
					p.put("aki.submit.message",result.getMessage());
					
					processInstance.getRuntimeEnvironment().pushNewProperties(p);
					
					AKIWorkerHint hint = hintService.getHint(result);
					
					switch ( hint.getAction() ) {
					case REPEAT:
							// REPEAT resubmits one second apart with no attempt limit, until the
							// hint changes or an interrupt arrives; an InterruptedException from
							// the sleep is wrapped by the outer catch.
							Thread.sleep(1000);
						break;

					case ABORT:
						
						p = new HashMap<String,Object>();
						p.put("oms.spooler.job.status",hint.getSpoolJobStatus());
						p.put("oms.spooler.job.message",hint.getSpoolJobHistoryMessage());
						
						processInstance.getRuntimeEnvironment().pushNewProperties(p);
						
						throw new RCMLRuntimeException("ABORT by AKI-HINT-SERVICE");
						
					default:
						// Registers the successful result with the context as this element's
						// object; the query and pool elements cast their job expression to this
						// result type.
						registerElementObject(aContext, result);
						jobSubmited = true;
						break;
					}									
				}
				
			} catch ( RCMLRuntimeException e) {
				// RCMLRuntimeException, including the ABORT one, passes through unwrapped; any
				// other failure is wrapped with its message.
				throw e;
			} catch (Throwable t) {
				throw new RCMLRuntimeException("can not submit job to AKI: " + t.getMessage() , t);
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
