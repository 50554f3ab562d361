/*
 * Reads etc/rs_package_configuration.xml in a work directory and turns each runtimeEnvironment
 * element into a RSProductionBundleEnvironmentDescriptor. Each descriptor carries the platform,
 * the program name and version, the command line, the expected return code, and patterns for
 * result and log files. The API version is read from the "pte" processing instruction first, and
 * anything newer than 0.0.1 is rejected. A missing required element or a non-numeric return code
 * aborts the whole parse, so there is no partial list.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.util.ImportUtil;
import de.welreren.rs.core.util.VersionComparator;
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.SAXReader;

public class ProductionBundleEnvironmentParser {
	/**
	 * The leading // lets the package element match at any depth of the document.
	 */
	private static final String RUNTIME_ENVIRONMENT_PATH = "//package/configurationSet/runtimeEnvironments/runtimeEnvironment";
	private static final String PLATFORM_ATTRIBUTE = "platform";
	private static final String PROGRAM_ELEMENT = "program";
	private static final String PROGRAM_NAME_ATTRIBUTE = "name";
	private static final String PROGRAM_VERSION_ATTRIBUTE = "version";
	private static final String CMDLINE_ELEMENT = "cmdLine";
	private static final String PROGRAM_RESULT_ELEMENT = "programResult";
	private static final String LOG_ELEMENT = "log";
	private static final String PREVIEW_ELEMENT = "preview";
	private static final String RESULT_ELEMENT = "result";
	
	
	/**
	 * Static and stateless; each call reads the file afresh.
	 */
	public static List<RSProductionBundleEnvironmentDescriptor> parseVersion_0_0_1(File aWorkDir) throws Exception {
		File configFile = new File(aWorkDir, "etc/rs_package_configuration.xml");
		// The path is resolved relative to the work directory, so the directory must contain
		// etc/rs_package_configuration.xml.
		if (!configFile.exists()) throw new Exception("invalid work-dir[" + aWorkDir.getAbsolutePath() + "]" +
													  " -> config-file[etc/rs_package_configuration.xml] not found"); 
		SAXReader reader = new SAXReader();
		// no external entities or DTDs from the bundle's config file
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read( configFile );
		// normalize merges adjacent text nodes, so the later getTextTrim calls see each element's
		// whole text.
		document.normalize();
		
		// The instruction is looked up at document level. Any failure while reading its version is
		// rethrown with the file path added.
		ProcessingInstruction pte = (ProcessingInstruction) document.selectSingleNode("processing-instruction('pte')");
		String apiVersion = null;
		try {
			apiVersion = ImportUtil.getAPIVersion(pte);
		}catch (Exception e) {
			throw new Exception("parsing error for [pte] in file[" + configFile.getAbsolutePath() + "]", e);
		}
		
		// A comparator result above zero means apiVersion is newer: "0.0.1" and older pass, while
		// "0.0.2" is rejected.
		if (new VersionComparator().compare(apiVersion, "0.0.1")>0)  throw new Exception("unexpected api-version[" + apiVersion + "] " + "file[" + configFile.getAbsolutePath() + "] (must be <= 0.0.1)");
		
		List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors = new ArrayList<RSProductionBundleEnvironmentDescriptor>();

		@SuppressWarnings("unchecked")
		List<Element> runtimeEnvironmentElements = document.selectNodes(RUNTIME_ENVIRONMENT_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(RUNTIME_ENVIRONMENT_PATH);
		for (Element next:runtimeEnvironmentElements) {
			RSProductionBundleEnvironmentDescriptor descriptor = new RSProductionBundleEnvironmentDescriptor();
			// dom4j returns null for a missing attribute, so a descriptor can carry a null
			// platform.
			descriptor.setPlatform( next.attributeValue(PLATFORM_ATTRIBUTE) );
			
			Element program = (Element) next.selectSingleNode(PROGRAM_ELEMENT);
			if (program==null) throw new Exception("parsing error for [" + RUNTIME_ENVIRONMENT_PATH + "/" + PROGRAM_ELEMENT + "] in file[" + configFile.getAbsolutePath() + "]");
			descriptor.setName( program.attributeValue(PROGRAM_NAME_ATTRIBUTE) );
			descriptor.setVersion( program.attributeValue(PROGRAM_VERSION_ATTRIBUTE) );

			Element cmdLine = (Element) next.selectSingleNode(CMDLINE_ELEMENT);
			if (cmdLine==null) throw new Exception("parsing error for [" + RUNTIME_ENVIRONMENT_PATH + "/" + CMDLINE_ELEMENT + "] in file[" + configFile.getAbsolutePath() + "]");

			Element programResult = (Element) next.selectSingleNode(PROGRAM_RESULT_ELEMENT);
			if (programResult==null) throw new Exception("parsing error for [" + RUNTIME_ENVIRONMENT_PATH + "/" + PROGRAM_RESULT_ELEMENT + "] in file[" + configFile.getAbsolutePath() + "]");

			// log, preview and result are looked up under programResult, not directly under
			// runtimeEnvironment.
			Element log = (Element) programResult.selectSingleNode(LOG_ELEMENT);
			if (log==null) throw new Exception("parsing error for [" + RUNTIME_ENVIRONMENT_PATH + "/" + PROGRAM_RESULT_ELEMENT + "/" + LOG_ELEMENT + "] in file[" + configFile.getAbsolutePath() + "]");
			
			Element preview = (Element) programResult.selectSingleNode(PREVIEW_ELEMENT);
			if (preview==null) throw new Exception("parsing error for [" + RUNTIME_ENVIRONMENT_PATH + "/" + PROGRAM_RESULT_ELEMENT + "/" + PREVIEW_ELEMENT + "] in file[" + configFile.getAbsolutePath() + "]");

			Element result = (Element) programResult.selectSingleNode(RESULT_ELEMENT);
			if (result==null) throw new Exception("parsing error for [" + RUNTIME_ENVIRONMENT_PATH + "/" + PROGRAM_RESULT_ELEMENT + "/" + RESULT_ELEMENT + "] in file[" + configFile.getAbsolutePath() + "]");

			// The command line is built from the program element's own text, a space, and the
			// cmdLine text. Program text "java" with cmdLine "-jar x.jar" gives "java -jar x.jar".
			descriptor.setCommandLine( program.getTextTrim() + " " + cmdLine.getTextTrim() );
			try {
				// The text is trimmed before parsing, so " 0 " gives 0; "ok" fails and is rethrown
				// with the bad value.
				descriptor.setReturnCode( Integer.parseInt(result.getTextTrim()) );
			}catch (Exception e) {
				throw new Exception("illegal return-code-value[" + result.getTextTrim() + "]", e);
			}
			
			Set<String> results = new HashSet<String>();
			// Turns a wildcard into a regex. Dots are escaped first so that the dots introduced
			// for * and ? stay unescaped: "*.pdf" becomes ".*\.pdf" and "out?.txt" becomes
			// "out.\.txt".
			if (preview.getTextTrim()!=null) results.add( preview.getTextTrim().replace(".", "\\.").replace("*", ".*").replace("?", ".") );
			descriptor.setResults(results);
			
			Set<String> logs = new HashSet<String>();
			// Each set holds at most one pattern, converted the same way as the preview pattern.
			if (log.getTextTrim()!=null) logs.add( log.getTextTrim().replace(".", "\\.").replace("*", ".*").replace("?", ".") );
			descriptor.setLogs(logs);
			
			environmentDescriptors.add(descriptor);
		}
		
		return environmentDescriptors;
	}
}
