package com.welreren.oms.invoker.service.resource;

import java.io.File;
import java.io.IOException;

/**
 * Класс для хранения результатов работы системы в месте назначения.
 */
public interface ResourceProducer {

  /**
   * commit returns the locator under which the stored result can later be fetched.
   */
  void transfer(File aResult) throws IOException, IllegalStateException; 
  ResourceLocator commit() throws IOException, IllegalStateException;  
  void rollback() throws IOException, IllegalStateException;
  void interrupt() throws IOException, IllegalStateException;

}
