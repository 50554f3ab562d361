/*
 * Compiles a process element by handing the whole element to a compiler created for process_body
 * and keeping the optional mode attribute as a string expression. When interpreted, the step
 * creates a fresh ProcessInstance, gives it the mode expression and the compiled body, and
 * registers it as this element's object; the body itself is not run here.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class ProcessElement extends AbstractElementCompiler {

	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {
		
		CompiledProcess process = new CompiledProcess(aElement);		
		// The body is compiled once, here, and the same compiled output is handed to every
		// instance created at run time.
		process.body = aContext.createCompiler("process_body").compile(aElement);			
		process.executionMode = new StringExpression(aElement.attribute("mode"));
		aContext.addCompiledElement(process);
	}
	
	class CompiledProcess extends AbstractCompiledElement {

		private CompilerOutput body;
		private StringExpression executionMode;

		protected CompiledProcess(RCMLElement aElement) {
			super(aElement);
		}

		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			
			// A new instance per interpretation, so nothing from an earlier run of this element is
			// carried over.
			ProcessInstance instance = new ProcessInstance();
			instance.setExecutionModeExpression(executionMode);
			instance.setCompiled(this.body);
			this.registerElementObject(aContext, instance);
		}		
	}
}
