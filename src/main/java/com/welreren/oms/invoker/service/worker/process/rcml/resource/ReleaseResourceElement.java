/*
 * Reverses a fetch by releasing a resource that the script passes back in. The "resource"
 * attribute is compiled as an object expression, and at run time its value is cast to
 * FetchedResource. It is released through a fetcher created from that resource's own locator, the
 * same way the fetch element's shutdown task does it. Failures other than RCMLRuntimeException are
 * wrapped with the value's text.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.resource;

import com.welreren.oms.invoker.service.resource.FetchedResource;
import com.welreren.oms.invoker.service.resource.ResourceFetcher;
import com.welreren.oms.invoker.service.resource.ResourceFetcherService;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * This is reverse of FetchResourceElement.
 */
public class ReleaseResourceElement extends AbstractElementCompiler {
  public ReleaseResourceElement() {
  }
  @Override
  public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
    CompiledReleaseResourceElement release = new CompiledReleaseResourceElement(aElement);
    release.resourceExpression = new ObjectExpression(aElement.requiredAttribute("resource"));
    aContext.addCompiledElement(release);
  }
  
  class CompiledReleaseResourceElement extends AbstractCompiledElement {
    private ObjectExpression resourceExpression;
    protected CompiledReleaseResourceElement(RCMLElement aElement) {
      super(aElement);
    }
    @Override
    public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
      // Evaluated outside the try so the error message below can still show the value when the
      // cast or release fails.
      Object objectRepresentation = resourceExpression.evaluate(aContext);
      try {
        // A value of the wrong type throws ClassCastException, and a null value fails at
        // getLocator. Both are wrapped by the Throwable catch.
        FetchedResource resource = (FetchedResource)objectRepresentation;
        final ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
        ResourceFetcherService fetcherService = processInstance.getResourceFetcherService();
        if (fetcherService == null) {
          throw new RCMLRuntimeException("resource fetcher service is undefined");
        }
        // Reusing the resource's own locator means the releasing fetcher matches the kind that
        // fetched it.
        ResourceFetcher fetcher = fetcherService.createFetcher(resource.getLocator());
        fetcher.release(resource);
        
      } catch (RCMLRuntimeException e) {
        throw e;
      } catch (Throwable t) {
        // String.valueOf turns a null value into "null" in the message instead of throwing.
        throw new RCMLRuntimeException("can not release resource: " + String.valueOf(objectRepresentation), t);
      }

    }
  }
}
