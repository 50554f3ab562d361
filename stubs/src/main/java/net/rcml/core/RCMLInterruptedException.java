/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core;

public class RCMLInterruptedException extends RCMLRuntimeException {
	private static final long serialVersionUID = 1L;

	public RCMLInterruptedException(String aMessage) {
		super(aMessage);
	}

	public RCMLInterruptedException(Throwable aCause) {
		super(aCause);
	}

	public RCMLInterruptedException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
