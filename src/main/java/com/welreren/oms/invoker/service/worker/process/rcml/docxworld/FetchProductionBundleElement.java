/*
 * Turns an RCML element into a compiled step that obtains a production bundle for a docxworld
 * contract and registers a FetchedProductionBundle describing the outcome. compile reads the
 * element's optional mode attribute and two required child expressions. interpret evaluates them
 * later, against the interpreter context. In production mode a Spring-configured fetcher downloads
 * the bundle into the destination. Test and error modes only create a local directory. While
 * interpret runs, the compiled element listens for interrupts, and the fetcher polls the resulting
 * flag through an InterruptController.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import de.welreren.rs.client.production.ProductionBundleFetchResult;
import de.welreren.rs.client.production.ProductionBundleFetcher;
import de.welreren.rs.core.api.system.InterruptController;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class FetchProductionBundleElement extends AbstractElementCompiler{

  /**
   * These Spring XML files are loaded into a new application context on every production fetch,
   * and that context is closed afterwards.
   */
  private static final String[] CONTEXT_FILES = new String[] {"com/welreren/oms/invoker/spring/eoms.invoker.rs.properties.xml", "de/welreren/rs/client/spring/client.xml"};

  /**
   * The mode attribute may be absent, while requiredElement demands both child elements. All three
   * are kept as unevaluated expressions, so their values come from the interpreter context at run
   * time.
   */
  public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException{
    CompiledFetchProductionBundleElement compiled = new CompiledFetchProductionBundleElement(aElement);
    
    RCMLAttribute attribute = aElement.attribute("mode");
    if(attribute != null){
      compiled.mode = new StringExpression(attribute);
    }
    compiled.docxworldContract = new StringExpression(aElement.requiredElement("docxworld-contract"));
    compiled.destination = new StringExpression(aElement.requiredElement("destination"));
    aContext.addCompiledElement(compiled);
  }

  enum Mode{
    PRODUCTION, TEST, ERROR
  }
  
  class CompiledFetchProductionBundleElement extends AbstractCompiledElement implements InterruptedListener {

    private ClassPathXmlApplicationContext ctx;
    /**
     * The field is volatile so that a write from onInterrupt is visible to the InterruptController
     * that the fetcher reads during the download.
     */
    private volatile boolean interrupted;

    private StringExpression mode;
    private StringExpression docxworldContract;
    private StringExpression destination;

    protected CompiledFetchProductionBundleElement(RCMLElement aElement) {
      super(aElement);
    }
    
    /**
     * Mode matching ignores case and falls back to production: no attribute or "foo" gives
     * PRODUCTION, "Test" gives TEST and "ERROR" gives ERROR.
     */
    private Mode getMode(InterpreterContext aContext) throws Exception{
      if(mode == null){
        return Mode.PRODUCTION;
      }
      String m = mode.evaluate(aContext);
      if(m.equalsIgnoreCase("test")){
        return Mode.TEST;
      }
      if(m.equalsIgnoreCase("error")){
        return Mode.ERROR;
      }
      return Mode.PRODUCTION;
    }

    private void interpretProduction(InterpreterContext aContext) throws Exception{
      String contract = docxworldContract.evaluate(aContext);
      String dst = destination.evaluate(aContext);
      // In production the destination itself is the bundle home; test mode instead appends the
      // contract as a subdirectory.
      File homeDir = new File(dst);
      FetchedProductionBundle result = new FetchedProductionBundle();
      result.setDocxworldContract(contract);
      try{
        if(!homeDir.exists()){
          homeDir.mkdirs();
        }
        // The existence check is repeated because the result of mkdirs is ignored. The exception
        // it throws is caught below and becomes an ERROR result.
        if(!homeDir.exists()){
          throw new RuntimeException("can't create production-bundle home-dir: " + homeDir.getAbsolutePath());
        }
        ctx = new ClassPathXmlApplicationContext(CONTEXT_FILES);
        ProductionBundleFetcher fetcher = (ProductionBundleFetcher) ctx.getBean("productionBundleFetcher");        
        ProductionBundleFetchResult fetchResult = fetcher.fetchProductionBundleByDocxworldContract(homeDir, contract, new InterruptController() {
          @Override
          public boolean isInterrupted() {
            return interrupted;
          }
        });
        // Optional parts of the fetch result are copied only when they are present. A docxworld
        // link replaces the contract that was evaluated earlier.
        result.setProductionBundleHome(fetchResult.getProductionBundleDir());
        if(fetchResult.getProductionBundle() != null){
          result.setProductionBundleID(fetchResult.getProductionBundle().getID());
        }
        if(fetchResult.getSchema() != null){
          result.setSchemaName(fetchResult.getSchema().getName());
        }
        if(fetchResult.getSchemaRevision() != null){
          result.setSchemaVersion(fetchResult.getSchemaRevision().getVersion());
        }
        if(fetchResult.getDocxworldLink() != null){
          result.setDocxworldContract(fetchResult.getDocxworldLink().getContract());
        }
        result.setResultCode(fetchResult.isCacheHit()?FetchedProductionBundle.CACHE_HIT: FetchedProductionBundle.FETCHED);
      }catch(Throwable t){
        result.setMessage("can't fetch production-bundle: " + t.getMessage());
        result.setResultCode(FetchedProductionBundle.ERROR);
      }finally{
        // The result is registered in finally, so each outcome leaves an element object for later
        // steps, and the Spring context is closed.
        registerElementObject(aContext, result);
        if(ctx != null){
          ctx.close();
        }
      }
    }

    private void interpretTest(InterpreterContext aContext) throws Exception{
      String contract = docxworldContract.evaluate(aContext);
      String dst = destination.evaluate(aContext);
      // For example, destination "/tmp/pb" and contract "C1" give the home directory /tmp/pb/C1;
      // nothing is fetched.
      File homeDir = new File(dst, contract);
      FetchedProductionBundle result = new FetchedProductionBundle();
      result.setDocxworldContract(contract);
      result.setProductionBundleHome(homeDir);
      // A directory that already exists counts as success. Only a failed mkdirs produces an ERROR
      // result.
      if(!homeDir.exists() && !homeDir.mkdirs()){
        result.setResultCode(FetchedProductionBundle.ERROR);
        result.setMessage("can't create production-bundle home-dir: " + homeDir.getAbsolutePath());
      }else{
        result.setResultCode(FetchedProductionBundle.FETCHED);
      }
      registerElementObject(aContext, result);
    }
    
    // error mode behaves like test mode
    private void interpretError(InterpreterContext aContext) throws Exception{
      interpretTest(aContext);
    }

    @Override
    public void interpret(InterpreterContext aContext) throws RCMLRuntimeException{
      try{
        // The flag is cleared so an interrupt from an earlier run cannot abort this one. The
        // listener is registered before any fetch so interrupts during it are seen.
        interrupted = false;
        aContext.addInterruptListener(this);
        Mode m = getMode(aContext);
        switch(m){
          case PRODUCTION: {
            interpretProduction(aContext);
            break;
          }
          case TEST: {
            interpretTest(aContext);
            break;
          }
          case ERROR: {
            interpretError(aContext);
            break;
          }
          default:{
            throw new RCMLRuntimeException("unknown execution-mode: " + m);
          }
        }
      }catch(RCMLRuntimeException e){
        throw e;
      }catch(Throwable t){
        throw new RCMLRuntimeException(t);
      }finally{
        // The listener is removed on every exit path, so it does not outlive this interpretation.
        aContext.removeInterruptListener(this);
      }
    }

    @Override
    public void onInterrupt() {
      interrupted = true;
    }

  }
  
}
