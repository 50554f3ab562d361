/*
 * Camel route builder that forwards every exchange from the job SEDA queue to the jobPoolFeeder
 * Spring bean.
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
public class CamelRouteBuilderJob extends RouteBuilder implements ApplicationContextAware {

  protected Log log = LogFactory.getLog (getClass ());
  private ApplicationContext ctx;


  public void configure () throws Exception {
    // The bean endpoint calls onEntityEvent on the bean named jobPoolFeeder; a multicast with one
    // target delivers a single copy to it.
    from ("seda:rs.job").multicast ().to ("bean:jobPoolFeeder?method=onEntityEvent");
    log.info ("configured");
  }

  @Override
  public void setApplicationContext (ApplicationContext aCTX) throws BeansException {
    ctx = aCTX;
  }
}
