/*
 * Exposes the loaded RSProperties, the allowed file extensions and file size limit, and the
 * finishing options together with a mapping from names to integers.
 */
package de.welreren.rs.core.api.config;

import de.welreren.rs.core.api.RSProperties;

import java.util.Map;
import java.util.Set;

public interface ConfigurationService {
  
  RSProperties getConfiguration();
  
  Set<String> getAllowedFileExtensions();
  
  long getAllowedFileSize();

  public Map<String, Integer> getFinishingMapping();
  
  public Set<String> getFinishingOptions();

}
