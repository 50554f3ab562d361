package com.welreren.oms.aki;

/**
 * Interface for a service that interprets the result
 * of AKI calls and provides a hint that worker threads
 * can use to decide what to do.
 *
 */
public interface AKIWorkerHintService {

	/**
	 * Analyses the result of a submit job call and provides a hint which
	 * action the program should take.
	 * 
	 * @param aSubmitResult {@link AKISubmitResult} as returned by the AKI.
	 * @return {@link AKIWorkerHint}
	 * @throws AKIServiceException if there is a problem with the request.
	 */
	AKIWorkerHint getHint(AKISubmitResult aSubmitResult) throws AKIServiceException;
	
	/**
	 * Analyses the result of a query job call and provides a hint which
	 * action the program should take.
	 * 
	 * @param aQueryResult {@link AKIJobQueryResult} as returned by the AKI.
	 * @return {@link AKIWorkerHint}
	 * @throws AKIServiceException if there is a problem with the request.
	 */
	AKIWorkerHint getHint(AKIJobQueryResult aQueryResult) throws AKIServiceException;
	
	/**
	 * Return a hint for the environment given the result of the cancel
	 * operation.
	 * 
	 * @param aCancelResult {@link AKICancelResult} with results as 
	 *        returned by the AKI command.
	 * @return {@link AKIWorkerHint}
	 * @throws AKIServiceException if there is a problem with the request.
	 */
	AKIWorkerHint getHint(AKICancelResult aCancelResult) throws AKIServiceException;
	
}
