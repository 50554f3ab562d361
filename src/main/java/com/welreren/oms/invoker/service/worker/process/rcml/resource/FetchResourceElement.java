/*
 * Compiles a fetch-resource element and, when it runs, fetches a resource through the process's
 * fetcher service. At compile time it captures the resource locator, retry count, retry interval
 * and clear-on-shutdown attributes as expressions. At run time it parses the locator and asks for
 * a fetcher. It fills missing retry settings from the application properties, fetches, and queues
 * a shutdown task that releases the resource again. Any failure other than an RCMLRuntimeException
 * is wrapped with the locator text, so scripts see a single exception type.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.resource;

import com.welreren.oms.invoker.service.resource.FetchedResource;
import com.welreren.oms.invoker.service.resource.ResourceFetcher;
import com.welreren.oms.invoker.service.resource.ResourceFetcherService;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;
import com.welreren.oms.invoker.service.worker.process.rcml.ShutdownUtil;
import com.welreren.oms.invoker.spring.EOMSPropertiesProvider;

import java.util.Properties;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for ResourceFetcher. The instance of ResourceFetcher is acquired based on ResourceLocator data provided by 'resource' attribute.
 */
public class FetchResourceElement extends AbstractElementCompiler {
  /**
   * Named logger; used only to report releases that fail during shutdown.
   */
  private static Log log = LogFactory.getLog("eoms.invoker.rcml.fetch-resource");

  @Override
  public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
    // Only "resource" is required; the other three attributes may be absent, and interpret treats
    // a null retry result as "use the configured default".
    CompiledFetchResourceElement fetch = new CompiledFetchResourceElement(aElement);
    fetch.resourceExpression = new StringExpression(aElement.requiredAttribute("resource"));
    fetch.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));
    fetch.retriesExpression = new IntegerExpression(aElement.attribute("retries"));
    fetch.retryIntervalExpression = new IntegerExpression(aElement.attribute("retry-interval"));
    aContext.addCompiledElement(fetch);
  }

  /**
   * Holds the compiled attribute expressions; one instance per element, evaluated afresh on each
   * interpret call.
   */
  static class CompiledFetchResourceElement extends AbstractCompiledElement {
    private StringExpression resourceExpression;
    private StringExpression clearOnShutdownExpression;
    private IntegerExpression retriesExpression;
    private IntegerExpression retryIntervalExpression;

    protected CompiledFetchResourceElement (RCMLElement aElement) {
      super(aElement);
    }

    @Override
    public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
      String stringRepresentation = resourceExpression.evaluate(aContext);
      try {
        // The evaluated string must parse as a ResourceLocator; a parse failure lands in the
        // Throwable catch and is reported with this string.
        ResourceLocator locator = ResourceLocator.valueOf(stringRepresentation);
        final ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
        ResourceFetcherService fetcherService = processInstance.getResourceFetcherService();
        // Checked explicitly so the script gets a clear message instead of a NullPointerException
        // from createFetcher.
        if (fetcherService == null) {
          throw new RCMLRuntimeException("resource fetcher service is undefined");
        }
        
        ResourceFetcher fetcher = fetcherService.createFetcher(locator);
        
        // The properties come from the "propertiesProvider" bean, so that bean must exist in the
        // process's application context.
        Properties clientProperties = ((EOMSPropertiesProvider)processInstance.getApplicationContext().getBean("propertiesProvider")).getProperties();
        Integer retries = retriesExpression.evaluate(aContext);
        if (retries == null) {
          // Example: with no "retries" attribute and no property set, retries becomes 1; a
          // retry-interval left unset the same way becomes 2500.
          retries = getIntProperty(clientProperties, "eoms.resource.fetcher.update.retries", 1);
        }
        Integer retryInterval = retryIntervalExpression.evaluate(aContext);
        if (retryInterval == null) {
          retryInterval = getIntProperty(clientProperties, "eoms.resource.fetcher.retry-interval", 2500);
        }
        
        final FetchedResource resource = fetcher.fetch(retries, retryInterval);
        
        // The release task builds a fresh fetcher from the resource's own locator rather than
        // reusing this one. It catches every Throwable, so a failed release is only logged and
        // does not stop the rest of shutdown.
        ShutdownUtil.registerShutdownHook(aContext, clearOnShutdownExpression, new Runnable(){
          public void run() {
            try {
              processInstance.getResourceFetcherService().createFetcher(resource.getLocator()).release(resource);
            } catch (Throwable t) {
              log.warn("can not release resource: " + resource, t);
            }
          }});
        registerElementObject(aContext, resource);
      } catch (RCMLRuntimeException e) {
        throw e;
      } catch (Throwable t) {
        throw new RCMLRuntimeException("can not fetch resource: " + stringRepresentation, t);
      }
    }
    /**
     * The default is passed as a string, so a missing property parses back to the default. A
     * malformed one, such as "abc", throws inside parseInt and also falls back to the default.
     */
    private static int getIntProperty(Properties aProperties, String aPropertyName, int aDefault) {
      String property = aProperties.getProperty(aPropertyName, String.valueOf(aDefault));
      try {
        return Integer.parseInt(property);
      } catch (Throwable t) {
        return aDefault;
      }
    }
  }
}
