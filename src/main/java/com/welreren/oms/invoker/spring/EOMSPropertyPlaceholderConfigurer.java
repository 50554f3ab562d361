/*
 * Loads the invoker's configuration through Spring's placeholder mechanism. A required default
 * properties resource is always read, and custom resources are dropped when their path still holds
 * an unresolved "${" placeholder or does not exist. After the parent has applied the merged
 * properties to the bean factory, processProperties keeps a resolved copy that getProperties
 * returns. It also warns about values with leading or trailing whitespace.
 */
package com.welreren.oms.invoker.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;

/**
 * Replace the springs one PropertyPlaceholderConfigurer in such a way that missing custom property files are ignored
 */
public class EOMSPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements EOMSPropertiesProvider {
	
	protected Log log = LogFactory.getLog(getClass()); 

	private Properties properties;
	
	/**
	 * Mirrors the mode given to the parent so that processProperties can pass the same mode to
	 * resolvePlaceholder; setSystemPropertiesMode keeps the two in step.
	 */
	private int springSystemPropertiesMode = SYSTEM_PROPERTIES_MODE_OVERRIDE;

	@Override
	public void setSystemPropertiesMode(int systemPropertiesMode) {
		super.setSystemPropertiesMode(systemPropertiesMode);
		springSystemPropertiesMode = systemPropertiesMode;
	}

	/**
	 * Any failure reading or parsing the resource is rethrown with the resource description, so a
	 * missing default file stops configuration; the stream is closed in every case.
	 */
	public void setDefaultPropertiesLocation(Resource aDefaultPropertiesLocation) throws Exception {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = aDefaultPropertiesLocation.getInputStream();
			props.load(in);
		} catch (Exception e) {
			throw new Exception("cannot read default properties from["+aDefaultPropertiesLocation.toString()+"]",e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Handed to the parent as local properties, to be merged with any custom locations
		// accepted below.
		setProperties(props);
		log.info("default properties successfully read");
	}
	
	@Override
	public void setLocation(Resource aLocation) {
		// A location such as "file:${oms.config}" whose placeholder was never resolved, or a file
		// that is absent, is skipped, so only the default properties apply.
		if (aLocation.toString().contains("${") || !aLocation.exists()) {
			log.warn("system property not found - using only default properties");
			return;
		}
		super.setLocation(aLocation);
		log.info("default properties overridden by custom properties["+aLocation.toString()+"]");
	}
	
	@Override
	public void setLocations(Resource[] aLocations) {
		List<Resource> resources = new ArrayList<Resource>();
		for (Resource next : aLocations) {
			if (next.toString().contains("${") || !next.exists()) {
				log.warn("system property contained in["+next.toString()+"] not found - skipped this entry");
				continue;
			}
			resources.add(next);
			log.info("default properties overridden by custom properties["+next.toString()+"]");
		}
		Resource[] resourceArray = resources.toArray(new Resource[0]);
		// When every entry was skipped, the parent's locations are left untouched rather than set
		// to an empty array.
		if (resourceArray.length > 0) {
			super.setLocations(resourceArray);
		}
	}

	@Override
    protected void processProperties(ConfigurableListableBeanFactory aBeanFactory, Properties aProperties) throws BeansException {
        // The parent first replaces placeholders in the bean definitions; the loop below then
        // builds a separate resolved view for getProperties.
        super.processProperties(aBeanFactory, aProperties);
        List<String> invalidProperties = new ArrayList<String>();
        properties = new Properties();
        for (Object key : aProperties.keySet()) {
            String keyStr = key.toString();
            // With the default override mode, a system property of the same name is preferred over
            // the file value.
            String valueStr = resolvePlaceholder(keyStr, aProperties, springSystemPropertiesMode);
            // A value of " 8080" trims to "8080", so it differs and is flagged; the value is still
            // stored unchanged.
            if (!valueStr.trim().equals(valueStr)) {
                invalidProperties.add(keyStr);
            }
            properties.put(keyStr, valueStr);
        }
        if (invalidProperties.size() > 0) {
            log.warn("************************ WARNING ************************");
            log.warn("PROPERTIES WITH LEADING OR TRAILING WHITESPACES DETECTED");
            for (String key : invalidProperties) {
            	log.warn("property '" + key + "', value: '" + properties.get(key).toString() + "'");
            }
            log.warn("*********************************************************");
        }
    }

	@Override
	public Properties getProperties() {
		// Null until processProperties has run during bean factory post-processing.
		return properties;
	}
	
}
