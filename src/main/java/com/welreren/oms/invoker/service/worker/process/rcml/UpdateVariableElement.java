/*
 * Compiles an update element with name, value and optional time attributes. Interpreting it sends
 * one RUNNING status update for the current process to the worker service, carrying the variable
 * and a wait time. It then copies the same variable into the local process properties, so later
 * reads through the script's process object see it. The process authentication is placed on the
 * thread only around the remote call and cleared in finally.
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
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class UpdateVariableElement extends AbstractElementCompiler {
	
	class CompiledMessageElement extends AbstractCompiledElement {
		private StringExpression nameExpression;
		private StringExpression valueExpression;
		private IntegerExpression timeExpression;
		
		
		protected CompiledMessageElement(RCMLElement aElement) {
			super(aElement);
		}
		
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			Object  result = null;
			
			result = nameExpression.evaluate(aContext);
			String name = (String)result;
			if (name == null) throw new RCMLRuntimeException("update's variable name can not be NULL");
			// Lowercased and trimmed, so " Retry " and "retry" address the same variable, stored
			// under "eoms.process.retry"; a name that is blank after trimming is rejected.
			name = name.toLowerCase().trim();
			if (name.length() <= 0) throw new RCMLRuntimeException("update's variable name can not be EMPTY");

			result = valueExpression.evaluate(aContext);
			// A null value is not rejected and is sent and stored as it is.
			String value = (String)result;			

			result = timeExpression.evaluate(aContext);
			// An Integer result is widened to long and passed as the update's waitForNextUpdate.
			long time = (result != null) ? ((Integer)result).intValue() : 30000L;  // 30 sec. default
					
			//
			// send the variable update
			//
			ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
			try {
				WorkerServiceRemote service = processInstance.getWorkerService();
				
				UpdateRequest updateRequest = new UpdateRequest();
				Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
				updateRequest.setUpdates(updates);
				
				ProcessUpdate update = new ProcessUpdate(processInstance.getProcess().getID(), RuntimeProcessStatus.RUNNING);
				Map<String, Object> properties = new HashMap<String, Object>();
				String processVariableName = "eoms.process." + name;
				properties.put(processVariableName, value);
				update.setProperties(properties);
				update.setWaitForNextUpdate(time);
				updates.add(update);

				// Set just before the remote call so that updateStatus runs under this process's
				// Authentication.
				processInstance.setUpAuth();
				service.updateStatus(updateRequest);
				
				// The local copy is written only after updateStatus returns normally, so a failed
				// send leaves local properties unchanged.
				com.welreren.oms.invoker.service.process.Process process = processInstance.getProcess();
				Map processProperties = process.getProperties();
				processProperties.put(processVariableName, value);
				process.setProperties(processProperties);
			}catch(Throwable t) {
				throw new RCMLRuntimeException("can not update variable -> " + t.getMessage(), t);
			}finally {
				// Clears the thread's security context on every path, even when setUpAuth was
				// never reached because getWorkerService failed.
				processInstance.tearDownAuth();
			}
		}
	}

	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		CompiledMessageElement element = new CompiledMessageElement(aElement);
		element.nameExpression = new StringExpression(aElement.requiredAttribute("name"));
		element.valueExpression = new StringExpression(aElement.requiredAttribute("value"));
		// Unlike name and value, time is read with attribute rather than requiredAttribute, so it
		// may be omitted.
		element.timeExpression = new IntegerExpression(aElement.attribute("time"));
		aContext.addCompiledElement(element);
	}
}
