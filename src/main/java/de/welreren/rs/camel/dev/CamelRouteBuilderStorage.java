/*
 * Camel routes for two storage SEDA queues: storage-item messages are consumed and discarded,
 * while storage-item-gc messages go to the storageInspector bean's onEntityEvent method.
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
public class CamelRouteBuilderStorage extends RouteBuilder implements ApplicationContextAware {

  protected Log log = LogFactory.getLog (getClass ());
  private ApplicationContext ctx;


  public void configure () throws Exception {
    Processor voidProcessor = new CamelVoidProcessor ();
    from ("seda:rs.storage-item").process (voidProcessor);
    // A plain to() sends to one endpoint directly, so unlike the job and workspace routes no
    // multicast step sits in between.
    from ("seda:rs.storage-item-gc").to ("bean:storageInspector?method=onEntityEvent");
    log.info ("configured");
  }

  @Override
  public void setApplicationContext (ApplicationContext aCTX) throws BeansException {
    ctx = aCTX;
  }
}
