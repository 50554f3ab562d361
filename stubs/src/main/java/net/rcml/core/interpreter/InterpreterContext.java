/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.interpreter;

/**
 * What a running element sees: the interpreter, the caller's adaptable and the interrupt
 * listeners.
 */
public interface InterpreterContext extends InterpreterAdaptable {
	Interpreter getInterpreter();

	void addInterruptListener(InterruptedListener aListener);

	void removeInterruptListener(InterruptedListener aListener);
}
