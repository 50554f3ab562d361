/*
 * Builds two RCML languages in the shared LanguageRegistry singleton, mapping the tag names used
 * in process scripts to the element compilers that handle them. initialize creates the outer
 * language, whose only tag is the root, and then the body language holding every tag a script step
 * may use. dispose removes both languages by the same name constants. Because the registry is
 * shared state, initialize has to run before any process script is compiled, and after dispose
 * these tags are unavailable until initialize runs again.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.worker.process.rcml.aki.AKICancelElement;
import com.welreren.oms.invoker.service.worker.process.rcml.aki.AKIQueryElement;
import com.welreren.oms.invoker.service.worker.process.rcml.aki.AKIQueryPoolElement;
import com.welreren.oms.invoker.service.worker.process.rcml.aki.AKISubmitElement;
import com.welreren.oms.invoker.service.worker.process.rcml.docxworld.FetchProductionBundleElement;
import com.welreren.oms.invoker.service.worker.process.rcml.docxworld.FetchProductionEnvironmentElement;
import com.welreren.oms.invoker.service.worker.process.rcml.eoms.EOMSInputJobDataElement;
import com.welreren.oms.invoker.service.worker.process.rcml.eoms.EOMSInputJobStatusElement;
import com.welreren.oms.invoker.service.worker.process.rcml.eoms.EOMSInputSubmitElement;
import com.welreren.oms.invoker.service.worker.process.rcml.exec.ExecElement;
import com.welreren.oms.invoker.service.worker.process.rcml.resource.FetchResourceElement;
import com.welreren.oms.invoker.service.worker.process.rcml.resource.ReleaseResourceElement;
import com.welreren.oms.invoker.service.worker.process.rcml.rw.RWResponseElement;

import net.rcml.core.RCMLException;
import net.rcml.core.compiler.language.Language;
import net.rcml.core.compiler.language.LanguageRegistry;
import net.rcml.core.element.ElementType;

/**
 * Registers the RCML languages for process scripts. "process" holds only the root element, and
 * "process_body" holds the elements allowed inside it.
 */
public class ProcessLanguage {
	/**
	 * Name under which the outer language is created and later removed; initialize and dispose
	 * both read this constant, so the two stay in step.
	 */
	public static final String PROCESS_LANGUAGE = "process";
	public static final String PROCESS_BODY_LANGUAGE = "process_body";
	
	/**
	 * Passes on any RCMLException from the registry calls and catches nothing itself, so a caller
	 * recovering from a failure here can call dispose to remove whatever was created.
	 */
	public static void initialize() throws RCMLException {
		LanguageRegistry registry = LanguageRegistry.getInstance();
		
		Language language = registry.createLanguage(PROCESS_LANGUAGE, "rcml");
		// The root tag shares the text "process" with the language name, but it is a separate
		// literal, so renaming the constant does not rename the tag.
		language.registerElement(new ElementType("process", new ProcessElement()));
		
		// Each tag gets its own compiler instance. A tag missing from this list is not part of the
		// body language.
		Language bodyLanguage = registry.createLanguage(PROCESS_BODY_LANGUAGE, "rcml");
		bodyLanguage.registerElement(new ElementType("error", new ErrorElement()));
		bodyLanguage.registerElement(new ElementType("sleep", new SleepElement()));
		bodyLanguage.registerElement(new ElementType("while", new WhileElement()));
		bodyLanguage.registerElement(new ElementType("templocation", new TempLocationElement()));
		bodyLanguage.registerElement(new ElementType("workdir", new WorkDirElement()));
		bodyLanguage.registerElement(new ElementType("delete", new DeleteElement()));
		bodyLanguage.registerElement(new ElementType("fetch", new FetchElement()));
		bodyLanguage.registerElement(new ElementType("fetchresource", new FetchResourceElement()));
		bodyLanguage.registerElement(new ElementType("releaseresource", new ReleaseResourceElement()));
		bodyLanguage.registerElement(new ElementType("fetchprocess", new FetchProcessElement()));
		bodyLanguage.registerElement(new ElementType("fetchvariables", new FetchVariablesElement()));
		// "fetchvars" is an alias of "fetchvariables"; both compile with FetchVariablesElement.
		bodyLanguage.registerElement(new ElementType("fetchvars", new FetchVariablesElement()));
		bodyLanguage.registerElement(new ElementType("volfile", new VolFileElement()));
		// "vol-file" is an alias of "volfile"; both compile with VolFileElement.
		bodyLanguage.registerElement(new ElementType("vol-file", new VolFileElement()));
		bodyLanguage.registerElement(new ElementType("upload", new UploadElement()));
		bodyLanguage.registerElement(new ElementType("exec", new ExecElement()));
		bodyLanguage.registerElement(new ElementType("message", new MessageElement()));
		bodyLanguage.registerElement(new ElementType("update-variable", new UpdateVariableElement()));
		// Each of the four aki tags is bound to its own compiler class from the aki package;
		// aki-query and aki-query-pool are separate tags, not aliases.
		bodyLanguage.registerElement(new ElementType("aki-submit", new AKISubmitElement()));
		bodyLanguage.registerElement(new ElementType("aki-query", new AKIQueryElement()));
		bodyLanguage.registerElement(new ElementType("aki-cancel", new AKICancelElement()));
		bodyLanguage.registerElement(new ElementType("aki-query-pool", new AKIQueryPoolElement()));
		bodyLanguage.registerElement(new ElementType("eoms-input-submit", new EOMSInputSubmitElement()));
		// Tag names need not match class names: eoms-input-query-status is compiled by
		// EOMSInputJobStatusElement, and eoms-input-query-data by EOMSInputJobDataElement.
		bodyLanguage.registerElement(new ElementType("eoms-input-query-status", new EOMSInputJobStatusElement()));
		bodyLanguage.registerElement(new ElementType("eoms-input-query-data", new EOMSInputJobDataElement()));
		bodyLanguage.registerElement(new ElementType("docxworld-fetch-production-bundle", new FetchProductionBundleElement()));
		bodyLanguage.registerElement(new ElementType("docxworld-fetch-production-environment", new FetchProductionEnvironmentElement()));
		// Short alias of the docxworld-prefixed tag above, compiled by the same element type.
		bodyLanguage.registerElement(new ElementType("fetch-production-environment", new FetchProductionEnvironmentElement()));
		bodyLanguage.registerElement(new ElementType("rw-response", new RWResponseElement()));
	}
	
	/**
	 * Removes both languages that initialize registered. Call initialize again before compiling
	 * any further process scripts.
	 */
	public static void dispose() {
		// Removal is keyed by the same constants initialize used, so each language is looked up
		// under exactly the name it was created with.
		LanguageRegistry.getInstance().removeLanguage(PROCESS_LANGUAGE);
		LanguageRegistry.getInstance().removeLanguage(PROCESS_BODY_LANGUAGE);
	}
}
