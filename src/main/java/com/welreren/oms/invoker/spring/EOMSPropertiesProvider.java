package com.welreren.oms.invoker.spring;

import java.util.Properties;

/**
 * Interface which provides access to the resolved properties of the invoker
 */
public interface EOMSPropertiesProvider {

	Properties getProperties();

}
