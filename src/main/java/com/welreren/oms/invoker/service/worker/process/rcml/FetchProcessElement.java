/*
 * Compiles an element with a required url attribute into a step that, when interpreted, creates a
 * new ProcessBundle, prints the evaluated url together with the bundle's process root, and
 * registers the bundle as this element's object in the interpreter context.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class FetchProcessElement extends AbstractElementCompiler {

	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {
		CompiledFetchProcessElement fetch = new CompiledFetchProcessElement(aElement);		
		fetch.m_URL = new StringExpression(aElement.requiredAttribute("url"));
		aContext.addCompiledElement(fetch);
	}
	
	class CompiledFetchProcessElement extends AbstractCompiledElement {

		private StringExpression m_URL;

		protected CompiledFetchProcessElement(RCMLElement aElement) {
			super(aElement);
		}

		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			
			// If the temporary file cannot be created, the constructor throws a runtime exception
			// and nothing is printed or registered.
			ProcessBundle bundle = new ProcessBundle();
			
			System.out.println("Fetching  process bundle from url: " + this.m_URL.evaluate(aContext) + " to " + bundle.getProcessRoot()); 
			// Registration makes the bundle reachable from the context as this element's object;
			// its root is the temp file created above.
			this.registerElementObject(aContext, bundle);
		}		
	}
}
