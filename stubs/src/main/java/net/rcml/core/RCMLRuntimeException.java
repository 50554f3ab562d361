/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core;

public class RCMLRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RCMLRuntimeException(String aMessage) {
		super(aMessage);
	}

	public RCMLRuntimeException(Throwable aCause) {
		super(aCause);
	}

	public RCMLRuntimeException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
