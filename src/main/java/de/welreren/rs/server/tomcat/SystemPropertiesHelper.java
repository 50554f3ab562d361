/*
 * Publishes settings as JVM system properties when the web application starts. contextInitialized
 * loads rs.server.properties from the classpath, then overlays conf/rs.server.properties under
 * catalina.home if that file exists, so its entries replace classpath values with the same key.
 * After a default is supplied for the secure endpoint, only keys starting with pf., rs.server or
 * rs.flex are copied into the System properties.
 */
package de.welreren.rs.server.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * stellt einen listener dar, der in die System-properties eine Reihe von Informationen
 * hinterlegt.
 */
public class SystemPropertiesHelper implements ServletContextListener {
	private Log log;
	private ServletContext context;
	
	public SystemPropertiesHelper () {
		super();
		this.log = LogFactory.getLog(getClass());
		this.context = null;
	}
	
	public void contextDestroyed(ServletContextEvent aEvent) {
		context = null;
		log.info("\n");
		log.info("**************** RS SHUT DOWN ****************\n");
	}

	//
	// Helper
	//
	
	private void ensureProperty (Properties aProperties, String aKey, String aDefault) {
		// Only fills in a missing key, so a value from either file wins over the default.
		if (!aProperties.containsKey(aKey)) {
			aProperties.setProperty(aKey,aDefault);
		}
	}
	
	public void contextInitialized(ServletContextEvent aEvent) {
		log.info("\n");
		log.info("**************** STARTING RS ****************\n");
		context = aEvent.getServletContext();
		Properties props = new Properties();
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("rs.server.properties")) {
			props.load(in);
		}
		catch (IOException ex) {
			throw new RuntimeException("cannot load properties from classpath-file[rs.server.properties]");
		}
		// When catalina.home is unset, rs.server.home is not set here and only the classpath file
		// is read.
		String home = System.getProperty("catalina.home");
		if (home != null) {
			System.setProperty("rs.server.home",home);
			File file = new File(home,"conf/rs.server.properties");
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					props.load(in);
				}
				catch (IOException ex) {
					throw new RuntimeException("cannot load properties from file["+file.getAbsolutePath());
				}				
			}
		}
		
		ensureProperty(props, "rs.flex.secure-endpoint", "flex.messaging.endpoints.AMFEndpoint");
		
		// rs.server.home is set before this loop, so a rs.server.home key in either file overrides
		// the catalina.home value.
		for (Object item : props.keySet()) {
			String s = (String)item;
			if (s.startsWith("pf.") || s.startsWith("rs.server") || s.startsWith("rs.flex")) {
				System.setProperty(s,props.getProperty(s));
			}
		}
	}

} // SystemPropertiesHelper
