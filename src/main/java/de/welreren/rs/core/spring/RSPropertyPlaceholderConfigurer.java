/*
 * Loads placeholder values from a required default properties resource and lets custom resources
 * override them. Defaults are read eagerly into local properties. Custom locations whose text
 * still holds an unresolved ${ placeholder, or that do not exist, are skipped with a log entry
 * rather than failing startup, and getProperties exposes the merged result.
 */
package de.welreren.rs.core.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;

/**
 * provides property placeholder configurers to load runtimestack specific
 * properties
 * 
 */
public class RSPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
  protected Log log = LogFactory.getLog(getClass());

  /**
   * read in the default properties
   * 
   * @param aDefaultPropertiesLocation
   *          default properties file
   */
  public void setDefaultPropertiesLocation(final Resource aDefaultPropertiesLocation) throws Exception {
    Properties props = new Properties();
    InputStream in = null;
    try {
      in = aDefaultPropertiesLocation.getInputStream();
      props.load(in);
    } catch (Exception e) {
      // Any failure, a missing resource included, is rethrown naming the resource, so startup
      // stops.
      throw new Exception("cannot read default properties from[" + aDefaultPropertiesLocation.toString() + "]", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }
    setProperties(props);
    log.info("default properties successfully read");
  }

  public void setLocation(final Resource aLocation) {
    // For example, file:${app.conf}/x.properties with an unresolved placeholder keeps ${ in its
    // text and is skipped.
    if (!aLocation.toString().contains("${") && aLocation.exists()) {
      super.setLocation(aLocation);
      log.info("default properties overridden by custom properties[" + aLocation.toString() + "]");
    } else {
      log.warn("system property not found - using only default properties");
    }
  }

  public void setLocations(final Resource[] aLocations) {
    List<Resource> resources = new ArrayList<Resource>();
    for (Resource next : aLocations) {
      if (!next.toString().contains("${") && next.exists()) {
        resources.add(next);
        log.info("default properties overridden by custom properties[" + next.toString() + "]");
      } else {
        log.warn("system property contained in[" + next.toString() + "] not found - skipped this entry");
      }
    }
    Resource[] resourceArray = resources.toArray(new Resource[0]);
    // If every entry was skipped, the superclass is never called.
    if (resourceArray.length > 0) {
      super.setLocations(resourceArray);
    }
  }

  public Properties getProperties() throws IOException {
    // Merges the local defaults with the location files, which win by default; the files are read
    // again on each call.
    return super.mergeProperties();
  }
}
