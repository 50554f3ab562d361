/*
 * Writes one STARTED log line the first time the root Spring context is refreshed and a STOPPED
 * line each time it closes. Both lines embed the name given through setApplicationName, which
 * prints as null if never set.
 */
package com.welreren.oms.invoker.service.system;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Аудит запуска и остановки/перегрузки сервиса
 *
 */
public class ApplicationLifecycleListener implements ApplicationListener<ApplicationContextEvent> {
    private Log log = LogFactory.getLog("eoms.invoker.application-lifecycle-listener");

    /**
     * Stops repeated refreshes of the root context from logging STARTED twice. It is never reset,
     * so a refresh that follows a close logs nothing.
     */
    private boolean initializedContext = false;
    private String applicationName;

    public void onApplicationEvent(ApplicationContextEvent aEvent) {
        // skip application context events for non-root application contexts
        if (aEvent.getApplicationContext().getParent() != null) {
            return;
        }
        if ( (aEvent instanceof ContextRefreshedEvent) && !initializedContext) {
            initializedContext = true;
            log.info("----- " + applicationName + " STARTED -----");
        }
        else if (aEvent instanceof ContextClosedEvent) {
            log.info("----- " + applicationName + " STOPPED -----");
        }
    }

    public void setApplicationName(String aApplicationName) {
        this.applicationName = aApplicationName;
    }

}
