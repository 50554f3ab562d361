/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.common;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterpreterImpl;

/**
 * Compiles the elements of one tag into compiled elements, which the interpreter runs.
 */
public abstract class AbstractElementCompiler {

	public abstract void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException;

	public static abstract class AbstractCompiledElement {
		private final RCMLElement element;

		protected AbstractCompiledElement(RCMLElement aElement) {
			element = aElement;
		}

		public abstract void interpret(InterpreterContext aContext) throws RCMLRuntimeException;

		/**
		 * Makes the object known to the script under the element's id attribute; an element
		 * without id registers nothing. An id that this interpreter already holds is refused.
		 */
		protected void registerElementObject(InterpreterContext aContext, Object aObject) throws RCMLRuntimeException {
			String id = getID();
			if (id == null) {
				return;
			}
			Interpreter interpreter = aContext.getInterpreter();
			if (interpreter instanceof InterpreterImpl && ((InterpreterImpl) interpreter).hasOwnProperty(id)) {
				throw new RCMLRuntimeException("an object with id[" + id + "] is already registered");
			}
			interpreter.defineProperty(id, aObject);
		}

		/**
		 * As registerElementObject, but replaces an object registered earlier under the same id.
		 */
		protected void replaceAndRegisterElementObject(InterpreterContext aContext, Object aObject) throws RCMLRuntimeException {
			String id = getID();
			if (id != null) {
				aContext.getInterpreter().defineProperty(id, aObject);
			}
		}

		private String getID() {
			RCMLAttribute id = element.attribute("id");
			return id == null ? null : id.getValue();
		}
	}
}
