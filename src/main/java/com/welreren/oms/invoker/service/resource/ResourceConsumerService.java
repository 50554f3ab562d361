/*
 * Access to stored resources by locator: start and stop, read properties, get an MD5 checksum, and
 * delete. Failures are reported as ResourceConsumerServiceException.
 */
package com.welreren.oms.invoker.service.resource;

public interface ResourceConsumerService {

  void start() throws Exception;

  void stop();

  ResourceProperties getResourceProperties(ResourceLocator resource) throws ResourceConsumerServiceException;

  String getMD5(ResourceLocator resource) throws ResourceConsumerServiceException;

  void delete(ResourceLocator resource) throws ResourceConsumerServiceException;

}
