/*
 * Polls the job status from the EOMS input service until the job reaches a final code or the
 * interpreter is interrupted. compile wraps the job and optional timeout attributes into a
 * compiled element. interpret evaluates them, looks up services in the process's application
 * context and authenticates once. Each round then queries the status, reports it to the worker
 * service and sleeps. At the end it sends a return code and registers the last request.
 * onInterrupt only sets a volatile flag that the loops check, and the finally block undoes the
 * listener and security context on every path.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.eoms;

import com.welreren.oms.invoker.service.worker.process.WorkerAuthenticationDataProvider;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import de.welreren.eoms.input.JobStatusCode;
import de.welreren.eoms.input.JobStatusRequestBody;
import de.welreren.eoms.input.JobStatusRequestService;
import de.welreren.eoms.input.Request;
import de.welreren.eoms.input.RequestBodyStatusDetailed;

import java.util.HashMap;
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

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;

public class EOMSInputJobStatusElement extends AbstractElementCompiler {
	
	/**
	 * The job attribute is required; timeout is optional, and interpret keeps the current delay
	 * whenever its expression evaluates to null.
	 */
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		CompiledEOMSInputJobStatusElement jobStatus = new CompiledEOMSInputJobStatusElement(aElement);
		jobStatus.jobExpression = new ObjectExpression(aElement.requiredAttribute("job"));
		jobStatus.timeoutExpression=new IntegerExpression(aElement.attribute("timeout"));
		aContext.addCompiledElement(jobStatus);
	}
	
	class CompiledEOMSInputJobStatusElement extends AbstractCompiledElement implements InterruptedListener {

		/**
		 * Written by onInterrupt, possibly from another thread, and read by both loops, hence
		 * volatile; interpret resets it before registering the listener.
		 */
		private volatile boolean interrupted;
		/**
		 * Pause between status polls, in milliseconds.
		 */
		private int timeout = 1000;
		private ObjectExpression jobExpression;
		private IntegerExpression timeoutExpression;

		protected CompiledEOMSInputJobStatusElement(RCMLElement aElement) {
			super(aElement);
		}

		protected Request<JobStatusRequestBody> query(String aJobID, JobStatusRequestService aService, ProcessInstance aProcessInstance) throws Exception {
			Request<JobStatusRequestBody> request = aService.createRequest(aJobID); 
			aService.completeRequest(request.getID(), null);
			return request;
		}
		
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			Authentication auth = null;
			try {
				interrupted = false;
				aContext.addInterruptListener(this);
				Object result = timeoutExpression.evaluate(aContext);
				if (result != null) {
					timeout = ((Integer)result).intValue();
				}
				// Accepts either a request left by an earlier element or any object whose string
				// form is the id.
				String job = EOMSInputUtil.toJobID(jobExpression.evaluate(aContext));
				if (job == null) throw new RCMLRuntimeException("job-id is null");
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				WorkerAuthenticationDataProvider authDataProvider = (WorkerAuthenticationDataProvider)processInstance.getApplicationContext().getBean("authenticationDataProvider");
				AuthenticationManager authManager = (AuthenticationManager)processInstance.getApplicationContext().getBean("authenticationManager");
				JobStatusRequestService jobStatusService = (JobStatusRequestService)processInstance.getApplicationContext().getBean("jobStatusRequestService");
				// Authenticates once; the resulting token is reinstalled before each poll instead
				// of authenticating again.
				auth = EOMSInputUtil.setUpAuth(authManager, authDataProvider.getUser(), authDataProvider.getPassword());
				boolean jobComplete = false;
				Request<JobStatusRequestBody> request = null;
        JobStatusCode code = null;
				long startTotal = System.currentTimeMillis();
				while (!jobComplete && !interrupted) {
					long start = System.currentTimeMillis();					
					// Needed every round because the preceding sendUpdate runs the process
					// instance's own auth setup and teardown on this thread.
					EOMSInputUtil.setAuth(auth);
					request = jobStatusService.createRequest(job); 
					jobStatusService.completeRequest(request.getID(), null);
					long stop = System.currentTimeMillis();
					// send update to worker
					Map<String, Object> p = new HashMap<String, Object>();		 
					p.put("eoms-input.job-status.request", request.getID());
					p.put("eoms-input.job-status.execution-time", new Long(stop - start));
					RequestBodyStatusDetailed status = request.getBody().getDetailedStatus();
					p.put("eoms-input.job-status.body-status", status.status.toString());
					p.put("eoms-input.job-status.body-status-detail", status.detail);
					p.put("eoms-input.job-status.body-job-id", request.getBody().getJobID());
					p.put("eoms-input.job-status.body-status-code", request.getBody().getJobStatus().getCode().toString());
					EOMSInputUtil.sendUpdate(processInstance, p, 30000L);
					// stop polling once the job reached a final status
					code = request.getBody().getJobStatus().getCode();
					// COMPLETE, ERROR and UNKNOWN end polling; any other code sleeps and polls
					// again.
					if (JobStatusCode.COMPLETE.equals(code) || JobStatusCode.ERROR.equals(code) || JobStatusCode.UNKNOWN.equals(code)) {
						jobComplete = true;
					}
					if (!jobComplete) {
						start = System.currentTimeMillis();
						stop = start + timeout;
						// Sleeps in 100 ms steps so an interrupt is noticed within one step; with
						// timeout 1000 this is ten steps before the next poll.
						while (!interrupted && start < stop) {
							start = start + 100;
							Thread.sleep(100);
						}
					}
				}
				long stopTotal = System.currentTimeMillis();
				// After an interrupt no final update is sent and nothing is registered.
				if (!interrupted) {
				  // send final update to worker
				  Map<String, Object> p = new HashMap<String, Object>();    
				  // Only COMPLETE maps to 0; ERROR or UNKNOWN both give -1.
				  p.put("eoms.process.return-code", JobStatusCode.COMPLETE.equals(code) ? 0 : -1);
				  if (code != null) {
				    p.put("eoms.process.return-code-details", code.toString());
				  }
				  p.put("eoms-input.job-status.execution-time-total", new Long(stopTotal - startTotal));
				  EOMSInputUtil.sendUpdate(processInstance, p, 30000L);
	        // put last request to register 
	        registerElementObject(aContext, request);
				}
			} catch (RCMLRuntimeException e) {
				// Rethrown as is so "job-id is null" keeps its message instead of being wrapped.
				throw e;
			} catch (Throwable t) {
				// Anything else, including an InterruptedException from the sleep, becomes an
				// RCMLRuntimeException carrying the cause.
				throw new RCMLRuntimeException("can not query job-status from eoms-input: "+t.getMessage(), t);
			} finally {
				EOMSInputUtil.tearDownAuth();
				aContext.removeInterruptListener(this);
			}
		}

		public void onInterrupt() {
			interrupted = true;
		}
	}

}
