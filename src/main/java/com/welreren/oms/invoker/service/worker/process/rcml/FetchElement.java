/*
 * Compiles a fetch element from two required attributes, a location object expression and a
 * resource id integer expression. When interpreted, the step evaluates both in the current context
 * and writes one line with the two values to standard output; it registers no object and touches
 * no file.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class FetchElement extends AbstractElementCompiler {

	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {
		CompiledFetchElement fetch = new CompiledFetchElement(aElement);		
		fetch.m_Location = new ObjectExpression(aElement.requiredAttribute("location"));
		fetch.m_ResourceId = new IntegerExpression(aElement.requiredAttribute("resourceid"));
		aContext.addCompiledElement(fetch);
	}
	
	class CompiledFetchElement extends AbstractCompiledElement {

		private IntegerExpression m_ResourceId;
		private ObjectExpression m_Location;

		protected CompiledFetchElement(RCMLElement aElement) {
			super(aElement);
		}

		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			// Both expressions are evaluated while the message is built, so an evaluation error
			// surfaces here before anything is printed.
			System.out.println("Fetching  resource: " + this.m_ResourceId.evaluate(aContext) + " to " + this.m_Location.evaluate(aContext)); 
		}		
	}
}
