/*
 * Base for core services. It gives each subclass a logger named after its runtime class, plus
 * start and stop hooks that only log and that subclasses override.
 */
package de.welreren.rs.core.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * абстрактный сервис Core-службы
 */
public abstract class RSAbstractService {
	/**
	 * логгер
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	/**
	 * стартуем сервис
	 */
	public void start() throws Exception {
		log.info("started");
	}
	
	/**
	 * останавливаемся
	 */
	public void stop() {
		log.info("stopped");
	}
}
