/*
 * Submits a fetched file as a new job to the EOMS input service and waits until the submission is
 * ready. compile keeps the required file attribute and the optional variables and timeout
 * attributes. interpret evaluates them, calls submit and timestamps it, then reports the request
 * id, duration, body status and job id to the worker service and registers the request. submit
 * allocates a job through a producer and polls its status while it is NEW or PROCESSING, extending
 * the request about every ten seconds. It then completes the job with the variables, or aborts the
 * request when anything fails.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.eoms;

import com.welreren.oms.invoker.service.resource.FetchedResource;
import com.welreren.oms.invoker.service.worker.process.WorkerAuthenticationDataProvider;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import de.welreren.eoms.input.Request;
import de.welreren.eoms.input.RequestBodyStatus;
import de.welreren.eoms.input.RequestBodyStatusDetailed;
import de.welreren.eoms.input.SubmitJobRequestBody;
import de.welreren.eoms.input.service.request.submit.internal.producer.JobProducer;
import de.welreren.eoms.input.service.request.submit.internal.producer.JobProducerFactory;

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

public class EOMSInputSubmitElement extends AbstractElementCompiler {
	
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		CompiledEOMSInputSubmitElement submit = new CompiledEOMSInputSubmitElement(aElement);
		submit.fileExpression = new ObjectExpression(aElement.requiredAttribute("file"));
		submit.variablesExpression = new ObjectExpression(aElement.attribute("variables"));
		submit.timeoutExpression = new IntegerExpression(aElement.attribute("timeout"));
		aContext.addCompiledElement(submit);
	}
	
	class CompiledEOMSInputSubmitElement extends AbstractCompiledElement implements InterruptedListener {

		/**
		 * Set by onInterrupt and checked by both submit loops; reset at the start of every
		 * interpret run.
		 */
		private volatile boolean interrupted;
		/**
		 * Delay between status checks in milliseconds.
		 */
		private int timeout = 1000;
		private ObjectExpression fileExpression;
		private ObjectExpression variablesExpression;
		private IntegerExpression timeoutExpression;

		protected CompiledEOMSInputSubmitElement(RCMLElement aElement) {
			super(aElement);
		}
		
		/**
		 * Runs under its own authentication and always clears the security context in finally, so
		 * interpret does no auth handling itself.
		 */
		protected Request<SubmitJobRequestBody> submit(FetchedResource aResource, Map<String, String> aVariables, ProcessInstance aProcessInstance) throws Exception {
			Authentication auth = null;
			JobProducer producer = null;
			try {
				WorkerAuthenticationDataProvider authDataProvider = (WorkerAuthenticationDataProvider)aProcessInstance.getApplicationContext().getBean("authenticationDataProvider");
				AuthenticationManager authManager = (AuthenticationManager)aProcessInstance.getApplicationContext().getBean("authenticationManager");
				JobProducerFactory jobProducerFactory = (JobProducerFactory)aProcessInstance.getApplicationContext().getBean("jobProducerFactory");
				auth = EOMSInputUtil.setUpAuth(authManager, authDataProvider.getUser(), authDataProvider.getPassword());
				// The producer gets an empty option map; the caller's variables are only passed
				// later to completeRequest.
				producer = jobProducerFactory.getProducer(new HashMap<String, String>());
				producer.addJobData(aResource.getFile().toURI(), aResource.getFile().getName());
				Request<SubmitJobRequestBody> request = producer.allocateJob();
				RequestBodyStatusDetailed bodyStatus = producer.getRequestBodyStatusDetailed();
				// Minimum gap in milliseconds between protractRequest calls while waiting.
				long protractedDelta = 10000;
				long protracted = System.currentTimeMillis();
				while (!interrupted && (RequestBodyStatus.PROCESSING.equals(bodyStatus.status) ||
					RequestBodyStatus.NEW.equals(bodyStatus.status))) {
					long start = System.currentTimeMillis();
					long stop = start + timeout;
					while (!interrupted && start < stop) {
						// Checked on every 100 ms step so a long timeout cannot outlast the gap;
						// with timeout 1000 the request is protracted roughly every tenth status
						// check.
						if (System.currentTimeMillis() - protracted > protractedDelta) {
							EOMSInputUtil.setAuth(auth);
							producer.protractRequest();
							protracted = System.currentTimeMillis();
						}
						start = start + 100;
						Thread.sleep(100);
					}
					if (!interrupted) {
						// Checked again here so a step loop skipped by an interrupt cannot let the
						// gap pass before the next status query.
						if (System.currentTimeMillis() - protracted > protractedDelta) {
							EOMSInputUtil.setAuth(auth);
							producer.protractRequest();
							protracted = System.currentTimeMillis();
						}
						EOMSInputUtil.setAuth(auth);
						bodyStatus = producer.getRequestBodyStatusDetailed();
					}
				}
				if (interrupted) {
					// Turned into an exception so the catch below aborts the allocated request.
					throw new RuntimeException("rcml-interrupt signal recieved");
				}
				// Reached when the status left NEW and PROCESSING without becoming READY; the
				// status and detail go into the message.
				if (!RequestBodyStatus.READY.equals(bodyStatus.status)) {
					throw new RuntimeException("can not submit job to eoms-input -> submit-status["+bodyStatus.status.toString()+"] detail["+bodyStatus.detail+"]");
				}
				EOMSInputUtil.setAuth(auth);
				request = producer.completeRequest(aResource.getFile().getName(), "eoms-worker's job", aVariables);
				return request;
			} catch(Exception e) {
				// The producer is null only if setup failed before allocation, in which case there
				// is no request to abort.
				if (producer != null) {
					// The token is reinstalled because the abort must run authenticated like every
					// other producer call.
					EOMSInputUtil.setAuth(auth);
					producer.abortRequest("request-error: "+e.getMessage());
				}
				throw e;
			} finally {
				EOMSInputUtil.tearDownAuth();
			}
		}


		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			try {
				interrupted = false;
				aContext.addInterruptListener(this);
				Object result = timeoutExpression.evaluate(aContext);
				if (result != null) {
					timeout = ((Integer)result).intValue();
				}
				Map<String, String> submitVariables = new HashMap<String, String>();
				result = variablesExpression.evaluate(aContext);
				if (result != null) {
					// Copies the entries into the local map, so the evaluated map itself is never
					// passed on.
					submitVariables.putAll((Map<String, String>)result);
				}
				// A value that is not a FetchedResource fails with a ClassCastException, wrapped
				// below as a submit error.
				FetchedResource resource = (FetchedResource)fileExpression.evaluate(aContext);
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				// submit job to eoms-input
				long start = System.currentTimeMillis();
				Request<SubmitJobRequestBody> request = submit(resource, submitVariables, processInstance);
				long stop = System.currentTimeMillis();
				// send final update to worker
				Map<String, Object> p = new HashMap<String, Object>();		 
				p.put("eoms-input.submit.request", request.getID());
				p.put("eoms-input.submit.execution-time", new Long(stop - start));
				RequestBodyStatusDetailed detailedStatus = request.getBody().getDetailedStatus();
				p.put("eoms-input.submit.body-status", detailedStatus.status.toString());
				p.put("eoms-input.submit.body-status-detail", detailedStatus.detail);
				p.put("eoms-input.submit.body-job-id", request.getBody().getJobID());
				EOMSInputUtil.sendUpdate(processInstance, p, 30000L);
				// put last request to register 
				registerElementObject(aContext, request);
			} catch (RCMLRuntimeException e) {
				throw e;
			} catch (Throwable t) {
				// Wraps every other failure, including the interrupt and status exceptions thrown
				// in submit.
				throw new RCMLRuntimeException("can not submit job to eoms-input: "+t.getMessage(), t);
			} finally {
				aContext.removeInterruptListener(this);
			}
		}

		public void onInterrupt() {
			interrupted = true;
		}
	}

}
