package com.welreren.oms.aki;

import java.io.File;
import java.util.Map;

/**
 * Command for submitting jobs to net|xom.
 *
 */
public interface AKISubmitService {

  /**
   * Submits a job to the AKI using the given parameters.
   * @param aJob the job to submit
   * @param aProperties additional properties that control
   *        print behaviour.
   * @return the result of the job submission
   * @throws AKIServiceException if the job cannot be submitted.
   */
  AKISubmitResult submitJob(File aJob,
                            Map<String,String> aProperties) 
                            throws AKIServiceException;
  
}
