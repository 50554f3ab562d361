/*
 * Wires Camel routes that drain the in-memory SEDA queues named rs.*, one route per queue. Most
 * queues end in a processor that does nothing, so their messages are consumed and dropped. The
 * auth queue goes to one bean method, and the job and scheduler queues hand each exchange to bean
 * methods looked up by bean name, with onEntityEvent on every multicast target. The Spring
 * application context is stored when Spring injects it.
 */
package de.welreren.rs.server.camel;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * After a transaction event has been sent and successfully performed the transaction (means the transaction event has been removed), we arrive
 * here and dispatch the according event-name to take further processing.
 * 
 */
public class CamelRouteBuilderServer extends RouteBuilder implements ApplicationContextAware {

    /**
     * the logger
     */
    protected Log            log = LogFactory.getLog(getClass());
    @SuppressWarnings("unused")
    private ApplicationContext ctx;

    public void configure() throws Exception {

        // An empty processor still gives each of these queues a consumer, so messages posted there
        // are taken off the queue instead of piling up.
        Processor voidProcessor = new Processor() {  public void process(Exchange aExchange) throws Exception { } };
        from("seda:rs.user").process(voidProcessor);
        from("seda:rs.user-acl").process(voidProcessor);
        // Each auth-token message is passed to one bean, whose onAuthTokenEvent method receives
        // the exchange.
        from("seda:rs.auth").to("bean:lockProtractor?method=onAuthTokenEvent");

        from("seda:rs.storage-item").process(voidProcessor);
        from("seda:rs.storage-item-gc").multicast().to("bean:storageInspector?method=onEntityEvent");
        // Multicast sends a copy of every job exchange to all four monitor and feeder beans;
        // without a parallel option Camel calls them one after another in the listed order.
        from("seda:rs.job").multicast().to(
                "bean:jobPoolFeeder?method=onEntityEvent",
                "bean:txformRevisionJobMonitor?method=onEntityEvent",
                "bean:schemaRevisionPreviewJobMonitor?method=onEntityEvent",
                "bean:productionBundleJobMonitor?method=onEntityEvent"
                );
        // Each scheduler queue multicasts to a single bean, which behaves like a plain to but
        // keeps the form ready for more targets.
        from("seda:rs.productionbundle").multicast().to("bean:productionBundleJobScheduler?method=onEntityEvent");
        from("seda:rs.txformrevision").multicast().to("bean:txformRevisionJobScheduler?method=onEntityEvent");
        from("seda:rs.schemarevision-preview").multicast().to("bean:schemaRevisionPreviewJobScheduler?method=onEntityEvent");
        
        from("seda:rs.workspace").process(voidProcessor);
        from("seda:rs.workspace-acl").process(voidProcessor);

        from("seda:rs.library").process(voidProcessor);
        from("seda:rs.libraryrevision").process(voidProcessor);
        from("seda:rs.txform").process(voidProcessor);
        from("seda:rs.schema").process(voidProcessor);
        from("seda:rs.schemarevision").process(voidProcessor);
        from("seda:rs.docxworld-link").process(voidProcessor);
        from("seda:rs.productionbundle-link").process(voidProcessor);
        from("seda:rs.physical-supplement-material").process(voidProcessor);
        from("seda:rs.logical-supplement-material").process(voidProcessor);
        from("seda:rs.font").process(voidProcessor);
        from("seda:rs.protocol").process(voidProcessor);
        from("seda:rs.lock").process(voidProcessor);

        // Logged once, after every route definition above has been added.
        log.info("configured");
    }

    @Override
    public void setApplicationContext(ApplicationContext aCTX) throws BeansException {
        // Spring calls this because the class implements ApplicationContextAware.
        ctx = aCTX;
    }
}
