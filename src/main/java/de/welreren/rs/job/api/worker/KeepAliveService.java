package de.welreren.rs.job.api.worker;

import de.welreren.rs.core.api.RSException;

/**
 * RSWorker calls add before doWork and calls remove in a finally block, so remove also runs when
 * the work throws.
 */
public interface KeepAliveService {

	/**
	 * <p>Start keep-alive for the job identified by the
	 * given <b>aID</b>.</p>
	 * 
	 * @param aID
	 */
	public void add(String aID) throws RSException;
	
	/**
	 * <p>Stop keep-alive for job identified by the
	 * given <b>aID</b></p>.
	 * 
	 * @param aID
	 */
	public void remove(String aID) throws RSException;

	/**
	 * @param aID
	 * 
	 * @return
	 * true - keep-alive active
	 * false - no keep-alive
	 */
	public boolean isActive(String aID) throws RSException;
	
	/**
	 * @param aID
	 *
	 * @return
	 * true - protraction successful
	 * false - no valid protraction
	 */
	public boolean protract(String aID) throws RSException;
	
}
