/*
 * Compiles a temp-location element, which takes no attributes. Each time it is interpreted, the
 * element creates a new empty temporary file with prefix "eoms" and suffix ".tmp" in the default
 * temp directory. It registers that File as the element's object in the interpreter context, and a
 * creation failure is rethrown as an RCMLRuntimeException.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.interpreter.InterpreterContext;

public class TempLocationElement extends AbstractElementCompiler {
	class CompiledTempLocation extends AbstractCompiledElement {
		protected CompiledTempLocation(RCMLElement aElement) {
			super(aElement);
		}

		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			try {
				registerElementObject(aContext, File.createTempFile("eoms", ".tmp"));
			}catch(Exception e) {
				throw new RCMLRuntimeException("can't create temp-file for the rcml-temp-location element", e);
			}
		}
	}

	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException{
		aContext.addCompiledElement(new CompiledTempLocation(aElement));
	}

}
