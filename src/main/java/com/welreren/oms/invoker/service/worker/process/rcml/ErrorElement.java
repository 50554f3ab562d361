/*
 * Turns an error element into a compiled step that always aborts interpretation: the required
 * message attribute is compiled as a string expression, and when the step runs it evaluates the
 * message and throws it as a runtime exception.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class ErrorElement extends AbstractElementCompiler {

	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {
		CompiledErrorElement fetch = new CompiledErrorElement(aElement);		
		fetch.messageExpression = new StringExpression(aElement.requiredAttribute("message"));
		aContext.addCompiledElement(fetch);
	}
	
	class CompiledErrorElement extends AbstractCompiledElement {

		private StringExpression messageExpression;

		protected CompiledErrorElement(RCMLElement aElement) {
			super(aElement);
		}

		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			// The message is evaluated only here, so it can include values from the interpreter
			// context at the point of failure.
			throw new RCMLRuntimeException(messageExpression.evaluate(aContext));
		}		
	}
}
