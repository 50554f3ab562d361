package com.welreren.oms.aki;

import java.util.List;
import java.util.Map;

/**
 * Interface for the command that is scanning the NT spool and providing information
 * about the jobs that are currently in the queue.
 *
 */
public interface AKIJobQueryService {

  /**
   * Queries the NT spool using the given parameters and 
   * returns information on the jobs that are in the queue.
   * 
   * @param aJobs the jobs to search for.
   * @param aProperties additional properties for the query. 
   * @return {@link Map} with Job-IDs and {@link AKIJobQueryResult}
   * @throws AKIServiceException if the nt printer cannot be queried.
   */
  public Map<String, AKIJobQueryResult> queryJob(List<String> aJobs,
                                           Map<String,String> aProperties) 
                                           throws AKIServiceException;
                                           
}
