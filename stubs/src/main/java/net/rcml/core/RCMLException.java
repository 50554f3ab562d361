/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core;

public class RCMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public RCMLException(String aMessage) {
		super(aMessage);
	}

	public RCMLException(Throwable aCause) {
		super(aCause);
	}

	public RCMLException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
