/*
 * Registers, as a Spring component, Camel routes that drain the user and user-ACL SEDA queues into
 * a processor that does nothing, so messages sent there are consumed and dropped.
 */
package de.welreren.rs.camel.dev;

import de.welreren.rs.camel.CamelVoidProcessor;

import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class CamelRouteBuilder extends RouteBuilder implements ApplicationContextAware {

  protected Log log = LogFactory.getLog (getClass ());
  private ApplicationContext ctx;


  public void configure () throws Exception {
    // One processor instance serves both routes; it keeps no state, so both routes can share it.
    Processor voidProcessor = new CamelVoidProcessor ();
    from ("seda:rs.user").process (voidProcessor);
    from ("seda:rs.user-acl").process (voidProcessor);
    log.info ("configured");
  }

  @Override
  public void setApplicationContext (ApplicationContext aCTX) throws BeansException {
    // Stores the Spring context passed in during bean initialization.
    ctx = aCTX;
  }
}
