/*
 * Checked exception for process-service failures, with an optional cause kept for the stack trace.
 */
package com.welreren.oms.invoker.service.process;

public class ProcessServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessServiceException(String aMessage) {
		super(aMessage);
	}

	public ProcessServiceException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
