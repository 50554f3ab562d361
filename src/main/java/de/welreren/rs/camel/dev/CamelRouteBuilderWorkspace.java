/*
 * Camel routes for the workspace-related SEDA queues. Three queues feed job-scheduler beans
 * through their onEntityEvent method: production bundles, transform revisions and schema revision
 * previews. The other twelve queues are drained by one shared no-op processor, so their messages
 * are consumed and dropped.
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
public class CamelRouteBuilderWorkspace extends RouteBuilder implements ApplicationContextAware {

  protected Log log = LogFactory.getLog (getClass ());
  private ApplicationContext ctx;


  public void configure () throws Exception {
    Processor voidProcessor = new CamelVoidProcessor ();
    // Each multicast has a single bean endpoint, so exactly one copy of the exchange reaches the
    // named scheduler bean.
    from ("seda:rs.productionbundle").multicast ().to ("bean:productionBundleJobScheduler?method=onEntityEvent");
    from ("seda:rs.txformrevision").multicast ().to ("bean:txformRevisionJobScheduler?method=onEntityEvent");
    from ("seda:rs.schemarevision-preview").multicast ().to ("bean:schemaRevisionPreviewJobScheduler?method=onEntityEvent");
    // From here on every route ends in the same stateless processor instance created above.
    from ("seda:rs.workspace").process (voidProcessor);
    from ("seda:rs.workspace-acl").process (voidProcessor);
    from ("seda:rs.library").process (voidProcessor);
    from ("seda:rs.libraryrevision").process (voidProcessor);
    from ("seda:rs.txform").process (voidProcessor);
    from ("seda:rs.schema").process (voidProcessor);
    from ("seda:rs.schemarevision").process (voidProcessor);
    from ("seda:rs.docxworld-link").process (voidProcessor);
    from ("seda:rs.productionbundle-link").process (voidProcessor);
    from ("seda:rs.physical-supplement-material").process (voidProcessor);
    from ("seda:rs.logical-supplement-material").process (voidProcessor);
    from ("seda:rs.font").process (voidProcessor);
    log.info ("configured");
    log.info ("configured");

  }

  @Override
  public void setApplicationContext (ApplicationContext aCTX) throws BeansException {
    // Stores the Spring context supplied during bean initialization.
    ctx = aCTX;
  }
}
