package com.welreren.oms.aki;

/**
 * The AKIService is a convenience interface which ties together all
 * commands relevant for the AKI - namely, to submit, query and cancel a job.
 *
 */
public interface AKIService extends AKISubmitService, AKIJobQueryService, 
									AKICancelService {

}
