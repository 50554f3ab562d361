package com.welreren.oms.aki;

import java.util.List;
import java.util.Map;

/**
*
* <p>Title: AKICancelService</p>
*
* <p>Description: Interface for CancelJob requests.</p>
*
*
*/
public interface AKICancelService 
{

    /**
     * Method for canceling Jobs. Cancels all 
     * Jobs in the given list.
     * 
     * @param aJobs the List of Job IDs to be cancelled.
     * @param aProperties additional properties for the cancel request. 
     * @return {@link Map} with Job-IDs and {@link AKICancelResult}
     * @throws AKIServiceException if a Job cannot be canceled.
     */
	Map<String, AKICancelResult> cancelJob(List<String> aJobs,
							  			      Map<String, String> aProperties) 
										throws AKIServiceException;
}
