/*
 * Camel route builder, picked up as a Spring component, that consumes the protocol SEDA queue and
 * discards each message through the no-op processor.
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
public class CamelRouteBuilderProtocol extends RouteBuilder implements ApplicationContextAware {

  protected Log log = LogFactory.getLog (getClass ());
  private ApplicationContext ctx;


  public void configure () throws Exception {
    Processor voidProcessor = new CamelVoidProcessor ();
    // This route gives the in-memory queue a consumer that takes each exchange and does nothing
    // with it.
    from ("seda:rs.protocol").process (voidProcessor);
    log.info ("configured");
  }

  @Override
  public void setApplicationContext (ApplicationContext aCTX) throws BeansException {
    // Holds the Spring context passed in at initialization.
    ctx = aCTX;
  }
}
