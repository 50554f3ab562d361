/*
 * Compiles an RCML element that hands a submitted AKI spool job to the akiQueryPoolService bean
 * instead of polling it inline. Compile turns the required job attribute into an expression.
 * interpret evaluates it to an AKISubmitResult and passes the process, its runtime environment,
 * the job's spool ID and the destination IP to the pool service's add method. It then returns
 * without waiting.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.aki;

import com.welreren.oms.aki.AKISubmitResult;
import com.welreren.oms.invoker.service.worker.process.aki.AKIJobQueryPoolService;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class AKIQueryPoolElement extends AbstractElementCompiler {


	@Override
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		final CompiledAKIQueryPoolElement submit = new CompiledAKIQueryPoolElement(aElement);
		submit.jobExpression = new ObjectExpression(aElement.requiredAttribute("job"));
		aContext.addCompiledElement(submit);
	}

	class CompiledAKIQueryPoolElement extends AbstractCompiledElement implements InterruptedListener {
		
		private boolean interrupted;		
		
		private ObjectExpression jobExpression;
		
		protected CompiledAKIQueryPoolElement(RCMLElement aElement) {			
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
				
				ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
				Map processProperties = processInstance.getProcess().getProperties();				
								
				AKIJobQueryPoolService  queryPoolService = (AKIJobQueryPoolService) processInstance.getApplicationContext().getBean("akiQueryPoolService");

				String ntSpoolID = submitResult.getNtSpoolID();
				// Null when the property is absent; it is passed to the pool unchanged.
				String destinationIP = (String) processProperties.get("oms.spooler.sap.destination-ip");
				
				// interpret returns once add returns; this element pushes no properties of its
				// own.
				queryPoolService.add( processInstance.getProcess(),
									  processInstance.getRuntimeEnvironment(),
									  ntSpoolID,
									  destinationIP );				
			} catch ( RCMLRuntimeException e) {
				// RCMLRuntimeException passes through unwrapped; any other failure, such as a
				// failed cast or bean lookup, is wrapped with its message.
				throw e;
			} catch (Throwable t) {
				throw new RCMLRuntimeException("can not add job query to the pool: " + t.getMessage() , t);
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
