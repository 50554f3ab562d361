/*
 * Sends a progress message for the running process to the worker service when an element runs. The
 * step first compares the element's mode with the process execution mode and returns silently when
 * the element's mode is not high enough. Otherwise it evaluates the text, time and log
 * expressions, optionally logs the text, and posts a RUNNING status update carrying the text as a
 * property and the time as the wait before the next update. Authentication is set up just before
 * the remote call and torn down afterwards whether or not the call succeeds.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageElement extends AbstractElementCompiler {

	private static Log log = LogFactory.getLog("eoms.invoker.rcml.message");
	
	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {
		CompiledMessageElement element = new CompiledMessageElement(aElement);		
		element.textExpression = new StringExpression(aElement.requiredAttribute("text"));
		// Only text is required here; time, log and mode may be absent, and the run step replaces
		// a null time or log result with a default.
		element.timeExpression = new IntegerExpression(aElement.attribute("time"));
		element.logExpression = new BooleanExpression(aElement.attribute("log"));
		element.modeExpression = new StringExpression(aElement.attribute("mode"));
		aContext.addCompiledElement(element);
	}

	class CompiledMessageElement extends AbstractCompiledElement {

		private StringExpression textExpression;
		private IntegerExpression timeExpression;
		private BooleanExpression logExpression;
		private StringExpression modeExpression;
		
		protected CompiledMessageElement(RCMLElement aElement) {
			super(aElement);
		}

		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			
			ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
			
			ProcessInstance.ExecutionMode processMode = processInstance.getExecutionMode(aContext);
			ProcessInstance.ExecutionMode elementMode = ProcessInstance.evaluate(aContext, modeExpression);
			
			if (!elementMode.isHigherOrEquals(processMode)) // skip this message if not in required mode
				return;
						
			// prepare message
			Object result = this.textExpression.evaluate(aContext);
			String text = (String) result;
			result = this.timeExpression.evaluate(aContext);
			// Without a time attribute the result is null and 30000 is used; otherwise the Integer
			// is widened to long.
			long time = result != null ? (Integer) result : 30000;
			result = this.logExpression.evaluate(aContext);
			// Without a log attribute the message is not logged but is still sent.
			boolean logMessage = result != null ? (Boolean) result : false;
				
			try {
				
				if (logMessage) // log message if required
					log.info("[" + processInstance.getProcess().getID() + "] " + text);
				
				WorkerServiceRemote service = processInstance.getWorkerService();

				UpdateRequest updateRequest = new UpdateRequest();
				Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
				updateRequest.setUpdates(updates);

				ProcessUpdate update 
					= new ProcessUpdate(processInstance.getProcess().getID(), RuntimeProcessStatus.RUNNING);

				Map<String, Object> properties = new HashMap<String, Object>();

				properties.put("eoms.process.message", text);

				update.setProperties(properties);
				update.setWaitForNextUpdate(time);

				updates.add(update);

				// Setup sits inside the try so the finally tears authentication down even when the
				// update call fails; the teardown also runs when an earlier step failed before
				// setup.
				processInstance.setUpAuth();
				service.updateStatus(updateRequest);
			
			} catch (Throwable t) {
				// Any failure, including logging or building the request, is rethrown as a runtime
				// exception with the cause's message appended.
				throw new RCMLRuntimeException("can not send message -> " + t.getMessage(), t);
			} finally {
				processInstance.tearDownAuth();
			}
		}		
	}
}
