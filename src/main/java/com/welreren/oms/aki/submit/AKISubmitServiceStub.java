/*
 * Returns a fixed submit result without running anything: the file and properties are ignored,
 * spool IDs count up from "0" per instance, and each result has area code 10, class code 4 and
 * version 2.00.
 */
package com.welreren.oms.aki.submit;

import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.AKISubmitResult;
import com.welreren.oms.aki.AKISubmitService;

import java.io.File;
import java.util.Map;

public class AKISubmitServiceStub implements AKISubmitService {
  private int cnt = 0;
  @Override
  public AKISubmitResult submitJob(File aFile, Map<String, String> aProperties) throws AKIServiceException {
    AKISubmitResult result = new AKISubmitResult();
    result.setNtSpoolID(String.valueOf(cnt++));
    result.setAreaCode(10);
    result.setClassCode(4);
    result.setMessage("submit-message for: " + result.getNtSpoolID());
    result.setVersion("2.00");
    return result;
  }

}
