/*
 * Spring-registered Camel route builder that defines no routes; when Camel calls configure, it
 * only logs that configuration ran.
 */
package de.welreren.rs.camel.dev;

import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class CamelRouteBuilderCore extends RouteBuilder implements ApplicationContextAware {

  protected Log log = LogFactory.getLog (getClass ());
  private ApplicationContext ctx;


  public void configure () throws Exception {
    log.info ("configured");
  }

  @Override
  public void setApplicationContext (ApplicationContext aCTX) throws BeansException {
    // Keeps the Spring context that Spring passes in during bean initialization.
    ctx = aCTX;
  }
}
