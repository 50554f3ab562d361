package de.welreren.rs.job.api.job;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.job.api.RSJob;

public interface JobService {

	/**
	 * Every call that changes state returns the resulting RSJob. The properties passed to
	 * activate, protract and terminate accompany that step.
	 */
	public RSJob schedule(RSJob aJob) throws RSException;
	
	public RSJob activate(String aID, RSProperties aProperties) throws RSException;
	
	/**
	 * <p>Call this service method to protract the processing job</p>
	 * @param aID 
	 * @param aProperties
	 * @return (RSJob)
	 * @throws RSException
	 */
	public RSJob protract(String aID, RSProperties aProperties) throws RSException;
	
	public RSJob terminate(String aID, RSProperties aProperties) throws RSException;
	
	public void delete(String aID) throws RSException;
	
	public RSJob getByID(String aID) throws RSException;
	
}
