package com.welreren.oms.aki;

/**
 * Checked exception for all AKI services. The callers here rethrow it as a new instance with only
 * the message, so no cause is attached.
 */
public class AKIServiceException extends Exception {
	
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Constructs a new exception with the specified detail message.
	 * The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link #initCause}.
	 *
	 * @param aMessage the detail message. The detail message is saved for
	 *                 later retrieval by the {@link #getMessage} method.
	 */
	public AKIServiceException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Constructs a new exception with null as its detail message.
	 * The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link #initCause}.
	 */
	public AKIServiceException() { 
		super();
	}
	
	
}
