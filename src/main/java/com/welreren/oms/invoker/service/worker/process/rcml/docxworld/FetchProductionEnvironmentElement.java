/*
 * Compiles an RCML fetch-production-environment element into a compiled element. When that element
 * is interpreted, it fetches a production bundle by contract or by link name. For bundles newer
 * than tx API 0.0.1 it also fetches a matching binary bundle, then registers a
 * FetchedProductionEnvironment with the context. compile only wraps attributes and child elements
 * as StringExpressions, and all evaluation happens at interpret time. In production mode,
 * interpretProduction prepares the runtime, merge, binary and production home directories and
 * loads a Spring context for the fetchers. It then either merges both bundles into a temp work dir
 * under merge-home or points straight at the cache folders. Failures inside it are recorded in the
 * result rather than thrown, and the interrupted flag set by onInterrupt is handed to each fetcher
 * through an InterruptController.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.docxworld;

import com.welreren.oms.invoker.service.worker.process.rcml.ShutdownUtil;
import com.welreren.oms.util.Exceptions;
import de.welreren.rs.core.util.Files;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleFetchResult;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.client.binary.BinaryBundleFetcher;
import de.welreren.rs.client.production.ProductionBundleFetchResult;
import de.welreren.rs.client.production.ProductionBundleFetcher;
import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.util.VersionComparator;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;
import de.welreren.rs.workspace.service.FolderMerger;
import de.welreren.rs.workspace.service.txform.ProductionBundleEnvironmentParser;

import java.io.File;
import java.util.List;
import java.util.Set;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * <fetch-production-environment [mode="{production | test | error}"]
 *                               [runtime-environment="{merged | shared}"]
 *                               clear-on-shutdown="...">
 *   [<docxworld-contract>[<contract>]</docxworld-contract>]
 *   [<link-name>[<link-name>]</link-name>]
 *   <binary-bundles-home>[<binary-bundles-home-dir>]</binary-bundles-home>
 *   <production-bundles-home>[<production-bundles-home-dir>]</production-bundles-home>
 *   [<runtime-home>[<runtime-home-dir>]</runtime-home>]
 *   [<merge-home>[<merge-home-dir>]</merge-home>]
 * </fetch-production-environment>
 * 
 * note:
 * 		exactly one of docxworld-contract and link-name must be given.
 * 		runtime-environment==merged (default):
 * 			binary-bundle and production-bundle are merged into a unique workdir inside merge-home
 * 		runtime-environment==shared:
 * 			The production bundle is used directly from the RS cache folder. The binary bundle
 * 			is used directly from the RS binary bundle cache folder.
 * 
 * */
public class FetchProductionEnvironmentElement extends AbstractElementCompiler {
	
	/**
	 * Used only to warn, with the stack trace, when a production fetch fails.
	 */
	private static final Log log = LogFactory.getLog("eoms.invoker.rcml.fetch-production-environment");
	
	/**
	 * Spring XML resources loaded on each production run; the resulting context must define the
	 * beans "productionBundleFetcher" and "binaryBundleFetcher", which are looked up by name.
	 */
	private static final String[] CONTEXT_FILES = new String[]{
		"com/welreren/oms/invoker/spring/eoms.invoker.rs.properties.xml",
		"de/welreren/rs/client/spring/client.xml"
	};

	
	/**
	 * Only wraps the markup as expressions. Absent mode, runtime-environment and optional children
	 * leave their fields null, which interpret reads as a default (production, merged) or as a
	 * missing value. The two bundle homes go through requiredElement.
	 */
	public void compile(RCMLElement aElement, CompilerContext aContext)
			throws RCMLCompilerException {

		CompiledFetchProductionEnvironmentElement compiled = new CompiledFetchProductionEnvironmentElement(aElement);
		
		RCMLAttribute attribute = aElement.attribute("mode");
		if(attribute != null){
			compiled.mode = new StringExpression(attribute);
		}
	
		attribute = aElement.attribute("runtime-environment");
		if(attribute != null){
			compiled.runtimeEnvironment = new StringExpression(attribute);
		}
		
		// Both contract and link-name are captured if present; the rule that exactly one is
		// allowed is checked only at interpret time.
		if(aElement.element("docxworld-contract") != null){
			compiled.docxworldContract = new StringExpression(aElement.element("docxworld-contract"));
		}
		
		if(aElement.element("link-name") != null){
			compiled.productionBundleLinkName = new StringExpression(aElement.element("link-name"));
		}
		compiled.binaryHome = new StringExpression(aElement.requiredElement("binary-bundles-home"));
		compiled.productionHome = new StringExpression(aElement.requiredElement("production-bundles-home"));
		
		if(aElement.element("runtime-home") != null){
			compiled.runtimeHome = new StringExpression(aElement.element("runtime-home"));
		}
		
		if(aElement.element("merge-home") != null){
			compiled.mergeHome = new StringExpression(aElement.element("merge-home"));
		}
		
		// Later handed to ShutdownUtil when the cleanup hook for the merge work dir is registered.
		compiled.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));
		
		aContext.addCompiledElement(compiled);
	}
	
	/**
	 * Holds the unevaluated expressions, so one compiled element can be interpreted repeatedly
	 * with different context values. As an InterruptedListener it receives context interrupts and
	 * turns them into the flag the fetchers read.
	 */
	class CompiledFetchProductionEnvironmentElement extends AbstractCompiledElement implements InterruptedListener{
		
		/**
		 * Spring context created in interpretProduction and closed in its finally block.
		 */
		private ClassPathXmlApplicationContext ctx;
		/**
		 * volatile so a write from onInterrupt is visible to whatever thread calls isInterrupted
		 * on the fetchers' InterruptControllers.
		 */
		private volatile boolean interrupted;
		
		private StringExpression mode;
		private StringExpression runtimeEnvironment;
		private StringExpression docxworldContract;
		private StringExpression productionBundleLinkName;
		private StringExpression binaryHome;
		private StringExpression productionHome;
		private StringExpression runtimeHome;
		private StringExpression mergeHome;
		private StringExpression clearOnShutdownExpression;

		
		protected CompiledFetchProductionEnvironmentElement(RCMLElement aElement) {
			super(aElement);
		}

		/**
		 * Matches case-insensitively, and anything but "shared" yields MERGED: "Shared" gives
		 * SHARED, while "foo" gives MERGED. The expression is re-evaluated on every call, and four
		 * methods call this during one run.
		 */
		private RuntimeEnvironmentMode getRuntimeEnvironmentMode(InterpreterContext aContext) throws Exception{
			if(runtimeEnvironment == null) return RuntimeEnvironmentMode.MERGED;
			
			String m = runtimeEnvironment.evaluate(aContext);
			if(m.equalsIgnoreCase("shared")) return RuntimeEnvironmentMode.SHARED;
			return RuntimeEnvironmentMode.MERGED;
		}
		
		/**
		 * Same lenient mapping: "test" or "error" ignoring case, anything else (including an
		 * unknown word) means production.
		 */
		private ExecutionMode getExecutionMode(InterpreterContext aContext) throws Exception{
			if(mode == null) return ExecutionMode.PRODUCTION;
			
			String m = mode.evaluate(aContext);
			if(m.equalsIgnoreCase("test")) return ExecutionMode.TEST;
			if(m.equalsIgnoreCase("error")) return ExecutionMode.ERROR;
			return ExecutionMode.PRODUCTION;
		}
		
		/**
		 * MERGED copies the cached production bundle directory into the work dir that setMergeHome
		 * created, so setMergeHome must run first. SHARED records the cache directory itself as
		 * the production bundle home.
		 */
		private void mergeProductionBundleToWorkDir(InterpreterContext aContext, FetchedProductionEnvironment aEnvironment, ProductionBundleFetchResult aFetchResult) throws Exception{
			RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
			
			switch(m){
			case MERGED : {
				new FolderMerger().mergeFolder(aFetchResult.getProductionBundleDir(), aEnvironment.getMergeHome(), null);
				aEnvironment.setProductionBundleHome(aEnvironment.getMergeHome());
				break;
			}
			case SHARED : {
				aEnvironment.setProductionBundleHome(aFetchResult.getProductionBundleDir());
				break;
			}
			default : {
				throw new RuntimeException("unknown runtime-environment-mode: " + m);
			}
			}
		}
		
		/**
		 * Compares the enum name both as is and lower-cased, so a supported set holding "MERGED"
		 * or "merged" passes, but "Merged" does not.
		 */
		private void validateRuntimeEnvironmentMode(RuntimeEnvironmentMode aCurrentMode, RSBinaryBundleFetchResult aBinFetchResult) throws Exception{
			if(aCurrentMode == null) throw new Exception("can't validate runtime-environment-mode - it's NULL");
			
			String current = aCurrentMode.toString();
			Set<String> supported = aBinFetchResult.getBinaryBundle().getSupportedRuntimeEnvironment();
			if(supported.contains(current) || supported.contains(current.toLowerCase())) return;
			
			throw new Exception("current runtime-environment-mode[" + current + "] is not supported by the binary-bundle: " + aBinFetchResult.getBinaryBundle().toString());
		}
		
		/**
		 * Validation comes before the switch, so an unsupported mode aborts before any binary
		 * files are copied into the work dir. In MERGED mode both bundles are merged into the same
		 * work dir.
		 */
		private void mergeBinaryBundleToWorkDir(InterpreterContext aContext, FetchedProductionEnvironment aEnvironment, RSBinaryBundleFetchResult aFetchResult) throws Exception{
			RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
			
			validateRuntimeEnvironmentMode(m, aFetchResult);
			
			switch(m){
			case MERGED : {
				new FolderMerger().mergeFolder(aFetchResult.getBinaryBundleDir(), aEnvironment.getMergeHome(), null);
				aEnvironment.setBinaryBundleHome(aEnvironment.getMergeHome());
				break;
			}
			case SHARED : {
				aEnvironment.setBinaryBundleHome(aFetchResult.getBinaryBundleDir());
				break;
			}
			default : {
				throw new RuntimeException("unknown runtime-environment-mode: " + m);
			}
			}
		}
		
		/**
		 * Records only which of the two runtime modes was used, for readers of the registered
		 * result.
		 */
		private void setRuntimeEnvironmentResultCode(InterpreterContext aContext, FetchedProductionEnvironment aEnvironment) throws Exception{
			RuntimeEnvironmentMode m = getRuntimeEnvironmentMode(aContext);
			
			switch(m){
			case MERGED : {
				aEnvironment.setRuntimeEnvironmentResultCode(FetchedProductionEnvironment.ENVIRONMENT_MERGED);
				break;
			}
			case SHARED : {
				aEnvironment.setRuntimeEnvironmentResultCode(FetchedProductionEnvironment.ENVIRONMENT_SHARED);
				break;
			}
			default : {
				throw new RuntimeException("unknown runtime-environment-mode: " + m);
			}
			}
		}
		
		/**
		 * Shared mode needs no work dir, so nothing is created and no shutdown hook is registered.
		 */
		private void setMergeHome(FetchedProductionEnvironment aResult, InterpreterContext aContext) throws Exception{

			if(RuntimeEnvironmentMode.SHARED.equals(getRuntimeEnvironmentMode(aContext))) {
				aResult.setMergeHome(null); //it's not needed
			}
			else{
				//RuntimeEnvironmentMode.MERGED
				String home = mergeHome != null ? mergeHome.evaluate(aContext) : null;
				// A missing merge-home is an error only in merged mode.
				if(home == null){
					throw new RuntimeException("missing merge-home");
				}
				
				File f = new File(home);
				// The result of mkdirs is ignored; the second exists check is what detects a
				// directory that could not be created.
				if(!f.exists()) f.mkdirs();
				if(!f.exists()){
					throw new RuntimeException("can't create production-environment merge-home-dir: " + f.getAbsolutePath());
				}
				
				//note: merge all files into a unique temp-path below the merge-home
				
				File workDir = null;
				File workDirFile = null;
				try{
					// createTempFile creates an empty file in the default temp directory only to
					// obtain a unique name. That name is reused for a directory under merge-home,
					// e.g. merge-home/tmp123456789.
					workDirFile = File.createTempFile("tmp", "");
				}
				catch(Exception e){
					throw new RuntimeException("can't create temp-work-dir for the production-environment merger", e);
				}
				workDir = new File(f, workDirFile.getName());
				workDir.mkdirs();
				
				final File fworkDirFile = workDirFile;
				final File fworkDir = workDir;
				// Whether the cleanup runs is governed by the clear-on-shutdown expression through
				// ShutdownUtil. The hook deletes both the temp marker file and the work dir, each
				// in its own try, so failing to delete one does not skip the other.
				ShutdownUtil.registerShutdownHook(aContext,
					clearOnShutdownExpression,
					new Runnable(){
						public void run() {
							
							try {
								Files.delete(fworkDirFile);
							} catch (Exception e) {
								//ignored
							}
							try {
								Files.delete(fworkDir);
							} catch (Exception e) {
								//ignored
							}
						}
					}
				);
				
				// The unique work dir, not merge-home itself, becomes the result's merge home, so
				// runs that share a merge-home get separate folders.
				aResult.setMergeHome(workDir);
			}
		}
		
		/**
		 * Unlike merge-home, runtime-home is required in both runtime modes; the directory is
		 * created if absent.
		 */
		private void setRuntimeHome(FetchedProductionEnvironment aResult, InterpreterContext aContext) throws Exception{

			String home = runtimeHome != null ? runtimeHome.evaluate(aContext) : null;
			if(home == null){
				throw new RuntimeException("missing runtime-home");
			}
			
			File f = new File(home);
			if(!f.exists()) f.mkdirs();
			if(!f.exists()){
				throw new RuntimeException("can't create production-environment runtime-home-dir: " + f.getAbsolutePath());
			}
			
			aResult.setRuntimeHome(f);
		}
		
		/**
		 * The expressions are evaluated before the try, so an evaluation failure propagates to
		 * interpret instead of being recorded. Inside the try, any Throwable becomes an ERROR
		 * result whose message holds the stack trace. The result is registered in finally on
		 * success and failure alike.
		 */
		private void interpretProduction(InterpreterContext aContext) throws Exception{
			String contract = null;
			if(docxworldContract != null){
				contract = docxworldContract.evaluate(aContext);
			}
			String linkName = null;
			if(productionBundleLinkName != null){
				linkName = productionBundleLinkName.evaluate(aContext);
			}
			String binHome = binaryHome.evaluate(aContext);
			String prodHome = productionHome.evaluate(aContext);
				
			FetchedProductionEnvironment result = new FetchedProductionEnvironment();
			// The requested values are stored first so that even an error result shows what was
			// asked for; fetch results may overwrite them below.
			result.setDocxworldContract(contract);
			result.setProductionBundleLinkName(linkName);
			try{
				// Exactly one of contract and link name must be set.
				if(contract == null && linkName == null){
					throw new RuntimeException("no docxworld-contract or link-name");
				}
				if(contract != null && linkName != null){
					throw new RuntimeException("docxworld-contract and link-name cannot be used at the same time");
				}
				
				// All homes are prepared before any fetch. The production and binary home dirs are
				// created with the same mkdirs-then-recheck pattern as the other homes.
				setRuntimeHome(result, aContext);
				setMergeHome(result, aContext);
				File binaryHomeDir = new File(binHome);
				if(!binaryHomeDir.exists()) binaryHomeDir.mkdirs();
				if(!binaryHomeDir.exists()){
					throw new RuntimeException("can't create binary home-dir: " + binaryHomeDir.getAbsolutePath());
				}
				File prodHomeDir = new File(prodHome);
				if(!prodHomeDir.exists()) prodHomeDir.mkdirs();
				if(!prodHomeDir.exists()){
					throw new RuntimeException("can't create production-bundle home-dir: " + prodHomeDir.getAbsolutePath());
				}
				
				// A new context is built for each run and closed in finally.
				ctx = new ClassPathXmlApplicationContext(CONTEXT_FILES);
				ProductionBundleFetcher fetcher = (ProductionBundleFetcher) ctx.getBean("productionBundleFetcher");
				
				ProductionBundleFetchResult productionBundleFetchResult;
				if(contract != null){
					// This controller, like the two below, reports the interrupted flag set by
					// onInterrupt.
					productionBundleFetchResult = fetcher.fetchProductionBundleByDocxworldContract(prodHomeDir, contract, new InterruptController(){
	
						public boolean isInterrupted() {
							return interrupted;
						}
					}); 
				}
				else{ //only the link-name is set
					productionBundleFetchResult = fetcher.fetchProductionBundleByLinkName(prodHomeDir, linkName, new InterruptController(){
	
						public boolean isInterrupted() {
							return interrupted;
						}
					});
				}
				// A fetch result without a bundle becomes an error naming whichever of contract or
				// link name was used.
				RSProductionBundle productionBundle = productionBundleFetchResult.getProductionBundle();
				if(productionBundle == null){
					if(contract != null){
						throw new Exception("no production-bundle for this contract[" + contract + "]");
					}
					throw new Exception("no production-bundle for this link-name[" + linkName + "]");
				}
				
				//start with trivial fetched informations
				result.setProductionBundleID(productionBundle.getID());
				// The production bundle result code distinguishes a cache hit from a fresh fetch.
				result.setProductionBundleResultCode(productionBundleFetchResult.isCacheHit() ? FetchedProductionEnvironment.PRODUCTION_BUNDLE_CACHE_HIT : FetchedProductionEnvironment.PRODUCTION_BUNDLE_FETCHED);
				if(productionBundleFetchResult.getSchema() != null){
					result.setSchemaName(productionBundleFetchResult.getSchema().getName());
				}
				if(productionBundleFetchResult.getSchemaRevision() != null){
					result.setSchemaVersion(productionBundleFetchResult.getSchemaRevision().getVersion());
				}
				// When the fetch returns link information, its contract or link name replaces the
				// requested value in the result.
				if(productionBundleFetchResult.getDocxworldLink() != null){
					result.setDocxworldContract(productionBundleFetchResult.getDocxworldLink().getContract());
				}
				if(productionBundleFetchResult.getProductionBundleLink() != null){
					result.setProductionBundleLinkName(productionBundleFetchResult.getProductionBundleLink().getName());
				}
				//setup production-bundle-part of the execution folder 
				mergeProductionBundleToWorkDir(aContext, result, productionBundleFetchResult);
				
				String txApiVersion = productionBundle.getTxApiVersion();	//may be null for older production bundles
				List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors = productionBundle.getEnvironmentDescriptors();
				// Without a tx API version, descriptors are parsed from the fetched bundle
				// directory with the 0.0.1 parser instead of taken from the bundle.
				if(txApiVersion == null){
					txApiVersion = "0.0.1";		//asume ancient 
					environmentDescriptors = ProductionBundleEnvironmentParser.parseVersion_0_0_1(productionBundleFetchResult.getProductionBundleDir());
				}
				result.setTxApiVersion(txApiVersion);
				// A null selection aborts, and the error reports the os.name system property.
				RSProductionBundleEnvironmentDescriptor environmentDescriptor = RSProductionBundleEnvironmentDescriptor.select(environmentDescriptors);
				if(environmentDescriptor == null){
					throw new Exception("can not get environment-descriptor for: [" + System.getProperty("os.name") + "]");
				}
				result.setEnvironmentDescriptor(environmentDescriptor);
				
				// Compares version order, so "0.0.1" takes this branch and needs no binary bundle,
				// while "0.0.2" goes on to fetch one.
				if(new VersionComparator().compare(txApiVersion, "0.0.1") <= 0){
					//ancient production bundles don't request a binary bundle
					result.setBinaryBundleResultCode(FetchedProductionEnvironment.BINARY_BUNDLE_NOT_REQUESTED);
					// Rewrites placeholders in the stored command line: ${testData} becomes
					// ${inputdata} and ${home} becomes ${prod}; params are cleared.
					environmentDescriptor.setCommandLine(
							environmentDescriptor.getCommandLine().
								replace("${testData}", "${inputdata}").
									replace("${home}", "${prod}"));	//this is bad hardcoded logic!!!
					environmentDescriptor.setParams("");

				}
				else{
					// The binary bundle is looked up by the selected descriptor's name, version
					// and platform, and fetchRecentBinaryBundle is used for it.
					RSBinaryBundleQuery query = new RSBinaryBundleQuery();
					query.setName(environmentDescriptor.getName());
					query.setVersion(environmentDescriptor.getVersion());
					query.setPlatform(environmentDescriptor.getPlatform());
					
					BinaryBundleFetcher binFetcher = (BinaryBundleFetcher) ctx.getBean("binaryBundleFetcher");
					
					RSBinaryBundleFetchResult binaryBundleFetchResult = binFetcher.fetchRecentBinaryBundle(binaryHomeDir, query, new InterruptController(){
		
						public boolean isInterrupted() {
							return interrupted;
						}
					});
					
					RSBinaryBundle binaryBundle = binaryBundleFetchResult.getBinaryBundle();
					if(binaryBundle == null){
						throw new Exception("no binary-bundle for this contract[" + contract + "] with production-bundle[" + productionBundle.getID() + "]");
					}
					
					result.setBinaryBundleID(binaryBundle.getID());
					// The binary bundle result code again distinguishes a cache hit from a fresh
					// fetch.
					result.setBinaryBundleResultCode(binaryBundleFetchResult.isCacheHit() ? FetchedProductionEnvironment.BINARY_BUNDLE_CACHE_HIT : FetchedProductionEnvironment.BINARY_BUNDLE_FETCHED);
					//setup binary-bundle-part of the execution folder AND the runtime environment
					mergeBinaryBundleToWorkDir(aContext, result, binaryBundleFetchResult);

					String binaryApiVersion = binaryBundle.getProperties().getProperty("api-version");	//may be null for older binary bundles
					// Applies to a null api-version or one up to 0.0.1. Placeholders are rewritten
					// only if cmd has neither ${bin} nor ${prod} and args has no ${bin}. For
					// example, cmd "${home}/run" with args "${home}/cfg" becomes "${bin}/run" with
					// "${prod}/cfg".
					if(binaryApiVersion == null || new VersionComparator().compare(binaryApiVersion, "0.0.1") <= 0){
						//fixup old binary bundles (old way)
						if(!binaryBundle.getCmd().contains("${bin}") && !binaryBundle.getArgs().contains("${bin}") && !binaryBundle.getCmd().contains("${prod}")){
							//fixup bundles whose cmd and args still use ${home} instead of ${bin} or ${prod}
							binaryBundle.setCmd(binaryBundle.getCmd().replace("${home}", "${bin}"));
							binaryBundle.setArgs(binaryBundle.getArgs().replace("${home}", "${prod}"));
						}
					}
					
					// Builds the final command line from the possibly rewritten cmd and args.
					environmentDescriptor.buildCommandLine(binaryBundle);
				}
				
				// OK is set last, so it appears only after every earlier step succeeded.
				setRuntimeEnvironmentResultCode(aContext, result);
				
				result.setResultCode(FetchedProductionEnvironment.OK);
			}
			catch(Throwable t){
				log.warn("can't fetch production-environment", t);
				
				result.setMessage("can't fetch production-environment: " + Exceptions.getStackTrace(t));
				result.setResultCode(FetchedProductionEnvironment.ERROR);
			}
			finally{
				registerElementObject(aContext, result);
				
				// The context is closed only if creating it succeeded.
				if(ctx != null){
					ctx.close();
				}
			}
		}
		
		private void interpretTest(InterpreterContext aContext) throws Exception{
			throw new RuntimeException("test mode is not supported in the current version");			
		}
		
		/**
		 * Error mode delegates to the test path and so fails the same way.
		 */
		private void interpretError(InterpreterContext aContext) throws Exception{
			//reuses the test mode
			interpretTest(aContext);
		}
		
		/**
		 * Resets the interrupt flag and registers as a listener for the duration of the run,
		 * removing itself in finally even on failure. RCMLRuntimeException passes through
		 * unchanged; any other Throwable, including the test-mode exception, is wrapped in one.
		 */
		public void interpret(InterpreterContext aContext)
				throws RCMLRuntimeException {
			try{
				interrupted = false;
				aContext.addInterruptListener(this);
				
				ExecutionMode m = getExecutionMode(aContext);
				switch(m){
				case PRODUCTION : {
					interpretProduction(aContext);
					break;
				}
				case TEST : {
					interpretTest(aContext);
					break;
				}
				case ERROR : {
					interpretError(aContext);
					break;
				}
				default : {
					throw new RCMLRuntimeException("unknown execution-mode: " + m);
				}
				}
				
			}
			catch(RCMLRuntimeException e){
				throw e;
			}
			catch(Throwable t){
				throw new RCMLRuntimeException(t);
			}
			finally{
				aContext.removeInterruptListener(this);
			}
		}
		
		/**
		 * Only sets the flag; stopping a fetch in progress is left to the fetchers that poll it.
		 */
		public void onInterrupt() {
			interrupted = true;
		}
	}
	
	/**
	 * Chosen from the mode attribute by getExecutionMode; only PRODUCTION is implemented.
	 */
	enum ExecutionMode{
		PRODUCTION,
		TEST,
		ERROR
	}
	
	/**
	 * The constant names are matched against the binary bundle's supported runtime environments,
	 * so renaming them changes which bundles validate.
	 */
	enum RuntimeEnvironmentMode{
		MERGED,
		SHARED
	}
}
