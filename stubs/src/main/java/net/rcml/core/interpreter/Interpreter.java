/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.interpreter;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.compiler.CompilerOutput;

public interface Interpreter {

	/**
	 * Runs the compiled elements in order. After interrupt() the run stops with
	 * RCMLInterruptedException before the next element.
	 */
	void interpret(CompilerOutput aOutput, InterpreterAdaptable aAdaptable) throws RCMLRuntimeException;

	/**
	 * A property of this interpreter or, for a child that inherits, of its parents; null if none.
	 */
	Object getProperty(String aName);

	void defineProperty(String aName, Object aValue);

	/**
	 * Runs a script with the properties as variables; Java objects come back unwrapped.
	 */
	Object executeScript(ScriptBlock aScript) throws RCMLRuntimeException;

	/**
	 * Tells every interrupt listener and stops the run before its next element.
	 */
	void interrupt();

	Interpreter createChildInterpreter(boolean aInherit);
}
