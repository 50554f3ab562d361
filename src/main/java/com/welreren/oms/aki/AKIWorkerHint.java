package com.welreren.oms.aki;

import java.io.Serializable;

/**
 * A hint that a worker thread can interpret in order to take 
 * appropriate action.
 *
 */
public class AKIWorkerHint implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Determines how the worker thread shall handle the
	 * result.
	 */
	public static enum Action {
		/**
		 * The manager waits for a certain time and tries to
		 * submit the job again.
		 */
		REPEAT,
		
		/**
		 * The job shall not be submitted again but records
		 * shall be invalidated. Might require human intervention.
		 */
		ABORT,
		
		/**
		 * The job has been completed without harm, the worker thread
		 * processes the next job from the list.
		 */
		CONTINUE;
	}

	/**
	 * Status code for the spool job.
	 */
	private int spoolJobStatus;
	
	/**
	 * Info message for the spool job.
	 */
	private String spoolJobHistoryMessage;
	
	/**
	 * Action that will be performed by the worker threads.
	 */
	private Action action;

	/**
	 * @return the spoolJobStatus
	 */
	public int getSpoolJobStatus() {
		return this.spoolJobStatus;
	}

	/**
	 * @param aSpoolJobStatus the spoolJobStatus to set
	 */
	public void setSpoolJobStatus(int aSpoolJobStatus) {
		// Any int is accepted; 0 is the default when never set, so it cannot be told apart from an
		// explicit status 0.
		this.spoolJobStatus = aSpoolJobStatus;
	}

	/**
	 * @return the spoolJobHistoryMessage
	 */
	public String getSpoolJobHistoryMessage() {
		return this.spoolJobHistoryMessage;
	}

	/**
	 * @param aSpoolJobHistoryMessage the spoolJobHistoryMessage to set
	 */
	public void setSpoolJobHistoryMessage(String aSpoolJobHistoryMessage) {
		this.spoolJobHistoryMessage = aSpoolJobHistoryMessage;
	}

	/**
	 * @return the action
	 */
	public Action getAction() {
		// Null until set. A switch over Action on a null value throws NullPointerException, so
		// callers that switch must handle a hint without an action first.
		return this.action;
	}

	/**
	 * @param aAction the action to set
	 */
	public void setAction(Action aAction) {
		this.action = aAction;
	}

	
	
	
}
