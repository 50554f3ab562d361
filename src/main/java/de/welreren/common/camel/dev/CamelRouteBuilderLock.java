package de.welreren.common.camel.dev;

import de.welreren.rs.camel.CamelVoidProcessor;

import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring component that sets up one Camel route. Camel calls configure when the builder is added;
 * the route takes messages from the in-memory seda queue "rs.lock" and hands each one to a
 * CamelVoidProcessor.
 */
@Component
public class CamelRouteBuilderLock extends RouteBuilder implements ApplicationContextAware
{
  protected Log log = LogFactory.getLog( this.getClass() );

  private ApplicationContext ctx;

  public void configure()
    throws Exception
  {
    Processor voidProcessor = new CamelVoidProcessor();

    from( "seda:rs.lock" )
      .process( voidProcessor );

    log.info( "configured" );
  }

  /**
   * Spring calls this while creating the bean and keeps the context in ctx; configure does not
   * read it.
   */
  public void setApplicationContext( ApplicationContext aCTX )
    throws BeansException
  {
    ctx = aCTX;
  }
}
