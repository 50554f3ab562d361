/*
 * Compiles a delete element whose required file attribute becomes an object expression, then at
 * run time evaluates it and deletes the file through the Files utility only if it exists. Any
 * failure during the existence check or the delete is wrapped in a runtime exception that names
 * the file.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import de.welreren.rs.core.util.Files;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class DeleteElement extends AbstractElementCompiler {

	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {
		CompiledDeleteElement element = new CompiledDeleteElement(aElement);		
		element.file = new ObjectExpression(aElement.requiredAttribute("file"));
		aContext.addCompiledElement(element);
	}
	
	class CompiledDeleteElement extends AbstractCompiledElement {

		private ObjectExpression file;

		protected CompiledDeleteElement(RCMLElement aElement) {
			super(aElement);
		}

		@Override
		public void interpret(InterpreterContext aContext)
				throws RCMLRuntimeException {
			// The result is cast to File, so the attribute must evaluate to a File object rather
			// than a path string; any other type fails with a ClassCastException before the try
			// block.
			File file 
				= (File) this.file.evaluate(aContext);
			try {
				// A missing file is skipped silently, so running the step twice on the same path
				// does not fail.
				if (file.exists())
					Files.delete(file);
			} catch (Throwable t) {
				throw new RCMLRuntimeException("can not delete file: " + file, t);
			}
		}		
	}
}
