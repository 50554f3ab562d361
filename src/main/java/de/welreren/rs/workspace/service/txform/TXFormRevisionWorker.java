/*
 * Turns an uploaded transaction-form package, a zip whose id comes from a revision record, into
 * the analyzed content for that revision, and reports the outcome on the job. doWork loads the
 * revision and gets the zip through the reader factory, then calls analyzePackage. analyzePackage
 * unpacks the zip into a scratch directory under workDir and has analyzeConfiguration read
 * etc/rs_package_configuration.xml into a TXFormPackageConfiguration. It then checks and parses
 * the referenced XDP, font and background files and copies the settings onto an RSTXFormContent.
 * The scratch directory is removed in every case, and the job is always terminated with either the
 * analyzed revision or error properties.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.util.FileUtil;
import de.welreren.rs.core.util.ImportUtil;
import de.welreren.rs.core.util.VersionComparator;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.RSWorkResponse;
import de.welreren.rs.job.api.worker.RSWorker;
import de.welreren.rs.job.api.worker.RSWorkerCapability;
import de.welreren.rs.job.api.worker.WorkerService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSMaterialDimension;
import de.welreren.rs.workspace.api.RSMaterialWeight;
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXFormMaterial;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.RSTXFormShipmentConfig;
import de.welreren.rs.workspace.api.RSWhiteSpaceOverflow;
import de.welreren.rs.workspace.api.RSWhiteSpacePart;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.data.DataWriter;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.extensionpoint.LogicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.PhysicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.WhitespaceExtensionPointContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.RSTXParsingException;
import de.welreren.rs.workspace.api.txform.TXFormDSVariable;
import de.welreren.rs.workspace.api.txform.TXFormDSVariableValue;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormTestData;
import de.welreren.rs.workspace.util.DimensionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.SAXReader;

public class TXFormRevisionWorker extends RSWorker
{
	//capabilities
	private static final Set<RSWorkerCapability> CAPABILITIES = new HashSet<RSWorkerCapability>();
	static {
		CAPABILITIES.add(new RSWorkerCapability("TXFORM-REVISION")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(RSJob aJob)
			{
				// Realm comparison ignores case, so "txform-revision" and "TXFORM-REVISION" both
				// match.
				return "TXFORM-REVISION".equalsIgnoreCase(aJob.getRealm());
			}
		});
	}
	
	//XML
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
	 * Placeholder in configured paths that is replaced by the absolute path of the unpacked
	 * package directory.
	 */
	private static final String HOME_VARIABLE = "${home}";
	private static final String TRANSACTION_FORM_PATH = "//package/configurationSet/transactionForm";
	private static final String TRANSACTION_FORM_MATERIAL_PATH = "//package/configurationSet/transactionFormMaterials/material";
	private static final String TRANSACTION_FORM_PAGE_BG_PATH = "//package/configurationSet/transactionFormPageBackgrounds/transactionFormPageBackground";
	private static final String PAGENAME_ATTRIBUTE = "pageName";
	private static final String TESTDATA_PATH = "//package/configurationSet/testDataSet/testData";
	private static final String FONT_PATH = "//package/configurationSet/fontDef/location";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	/**
	 * The constant named PATH selects the child element called "value" of a testData entry.
	 */
	private static final String PATH = "value";
	
	private static final String DS_VARIABLE_PATH = "//package/configurationSet/inputVariableSet/inputVariable";
	/**
	 * Evaluated relative to each inputVariable element, not from the document root.
	 */
	private static final String DS_VARIABLE_VALUE_PATH = "values/value";
	
	private static final String PHYSICAL_SUPPLEMENT_PATH = "//package/supplement/physicalSupplement";
	private static final String LOGICAL_SUPPLEMENT_PATH = "//package/supplement/logicalSupplement";
	
	private static final String SHIPMENT_PATH = "//package/shipment/postage";
	
	private static final String WHITESPACE_PATH = "//package/whitespace";
	/**
	 * Evaluated relative to the whitespace element.
	 */
	private static final String WHITESPACE_PART_PATH = "partSet/part";
	
	//Packagekonfiguration
	public static final String RS_CONFIGURATION_FILE = "etc/rs_package_configuration.xml";
	
	/**
	 * Loads the revision record named by the job's TXFORM-REVISION-ID property.
	 */
	private TXFormRevisionService txformRevisionService;
	/**
	 * Supplies the reader that turns the revision's data locator into a local zip file.
	 */
	private DataReaderFactory<StorageItem> dataReaderFactory;
	/**
	 * Stores each referenced background image; the returned item id becomes the page's background
	 * locator.
	 */
	private DataWriterFactory dataWriterFactory;
	/**
	 * Parent directory for the per-job extraction directories; it must be set before doWork runs.
	 */
	private String workDir;
	
	/**
	 * Registers the fixed capability set with the base worker, which uses it to decide which jobs
	 * reach doWork.
	 */
	public TXFormRevisionWorker(WorkerService aWorkerService, KeepAliveService aKeepAliveService)
	{
		super(CAPABILITIES, aWorkerService, aKeepAliveService);
	}

	/**
	 * Reads the package configuration section by section and returns it unvalidated against the
	 * file system, because path existence and containment are checked later by analyzePackage.
	 * aWorkDir is the unpacked package root and replaces ${home} in the xdp and font paths.
	 * Missing mandatory elements or attributes end the parse with an RSException or
	 * RSTXParsingException that carries the absolute config path.
	 */
	private TXFormPackageConfiguration analyzeConfiguration(File aConfigFile, File aWorkDir) throws Exception
	{
		TXFormPackageConfiguration configuration = new TXFormPackageConfiguration();
		// External general and parameter entities and external DTD loading are switched off, so
		// parsing the packaged XML reads nothing outside the document itself.
		SAXReader reader = new SAXReader();
		//no external entities or DTDs from the uploaded package
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(aConfigFile);
		// Normalizing merges adjacent text nodes, so the getTextTrim calls below see each
		// element's text as one piece.
		document.normalize();
		
		//Analyze PTE
		ProcessingInstruction pte = (ProcessingInstruction) document.selectSingleNode("processing-instruction('pte')");
		// Only the processing instruction named pte at document level is consulted; any failure to
		// read a version from it is reported as a missing pte.
		String apiVersion = null;
		try
		{
			apiVersion = ImportUtil.getAPIVersion(pte);
		}
		catch(Exception e)
		{
			RSException rse = new RSException("[pte] not found in file[{{config}}]", e);
			rse.code("rs.txform-revision.import.parsing-error.missing-pte");
			rse.add("config", aConfigFile.getAbsolutePath());
			throw rse;
		}
		// The version must compare strictly greater than 0.0.1; "0.0.1" itself is rejected, as is
		// anything the comparator orders below it.
		if(new VersionComparator().compare(apiVersion, "0.0.1") <= 0)
		{
			RSException e = new RSException("api-version[{{version}}] to low in file[{{config}}] (must be > 0.0.1)");
			e.code("rs.txform-revision.import.parsing-error.illegal-low-api-version");
			e.add("version", apiVersion);
			e.add("config", aConfigFile.getAbsolutePath());
			throw e;
		}
		configuration.setApiVersion(apiVersion);
		
		//Analyze Runtime Environment
		List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors = new ArrayList<RSProductionBundleEnvironmentDescriptor>();
		// Every runtimeEnvironment becomes one descriptor, and program, cmdLine and programResult
		// with its log, preview and result children are all mandatory. The first missing one
		// aborts the whole configuration.
		List<Element> runtimeEnvironmentElements = document.selectNodes(RUNTIME_ENVIRONMENT_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(RUNTIME_ENVIRONMENT_PATH);
		for (Element next : runtimeEnvironmentElements)
		{
			RSProductionBundleEnvironmentDescriptor descriptor = new RSProductionBundleEnvironmentDescriptor();
			descriptor.setPlatform(next.attributeValue(PLATFORM_ATTRIBUTE));
			Element program = (Element) next.selectSingleNode(PROGRAM_ELEMENT);
			if(program == null)
			{
				RSException e = new RSException("program element not found in file[{{config}}]");
				e.code("rs.txform-revision.import.parsing-error.missing-program-element");
				e.add("config", aConfigFile.getAbsolutePath());
				throw e;
			}
			descriptor.setName(program.attributeValue(PROGRAM_NAME_ATTRIBUTE));
			descriptor.setVersion(program.attributeValue(PROGRAM_VERSION_ATTRIBUTE));
			
			Element cmdLine = (Element) next.selectSingleNode(CMDLINE_ELEMENT);
			if(cmdLine == null)
			{
				RSException e = new RSException("cmdline element not found in file[{{config}}]");
				e.code("rs.txform-revision.import.parsing-error.missing-cmdline-element");
				e.add("config", aConfigFile.getAbsolutePath());
				throw e;
			}
			
			Element programResult = (Element) next.selectSingleNode(PROGRAM_RESULT_ELEMENT);
			if(programResult == null)
			{
				RSException e = new RSException("program-result element not found in file[{{config}}]");
				e.code("rs.txform-revision.import.parsing-error.missing-program-result-element");
				e.add("config", aConfigFile.getAbsolutePath());
				throw e;
			}
			
			Element log = (Element) programResult.selectSingleNode(LOG_ELEMENT);
			if(log == null)
			{
				RSException e = new RSException("program-result-log element not found in file[{{config}}]");
				e.code("rs.txform-revision.import.parsing-error.missing-program-result-log-element");
				e.add("config", aConfigFile.getAbsolutePath());
				throw e;
			}
			
			Element preview = (Element) programResult.selectSingleNode(PREVIEW_ELEMENT);
			if(preview == null)
			{
				RSException e = new RSException("program-result-preview element not found in file[{{config}}]");
				e.code("rs.txform-revision.import.parsing-error.missing-program-result-preview-element");
				e.add("config", aConfigFile.getAbsolutePath());
				throw e;
			}
			
			Element result = (Element) programResult.selectSingleNode(RESULT_ELEMENT);
			if(result == null)
			{
				RSException e = new RSException("program-result-result element not found in file[{{config}}]");
				e.code("rs.txform-revision.import.parsing-error.missing-program-result-result-element");
				e.add("config", aConfigFile.getAbsolutePath());
				throw e;
			}
			
			// The trimmed cmdLine text is stored unchanged as the descriptor's parameters.
			descriptor.setParams(cmdLine.getTextTrim());
			
			try
			{
				// The result text must be an integer; for example "0" gives return code 0, while
				// "" or "ok" raises the illegal-return-code error with the offending text
				// attached.
				descriptor.setReturnCode(Integer.parseInt(result.getTextTrim()));
			}
			catch (Exception e)
			{
				RSException rse = new RSException("illegal return-code-value[{{value}}] defined in file[{{config}}]", e);
				rse.code("rs.txform-revision.import.parsing-error.illegal-return-code");
				rse.add("value", result.getTextTrim());
				rse.add("config", aConfigFile.getAbsolutePath());
				throw rse;
			}

			// Preview entries are comma-separated wildcard patterns that are converted into
			// regular-expression strings before they are stored.
			Set<String> results = new HashSet<String>();
			if(preview.getTextTrim() != null)
			{
				for (String nextItem : getCommaSeparatedEntries(preview.getTextTrim()))
				{
					// Dots are escaped before stars are expanded, so the dot that the star adds is
					// not escaped again. For example "*.pdf" becomes ".*\.pdf" and "page?.png"
					// becomes "page.\.png".
					String quoted = nextItem
						.replace(".", "\\.")
						.replace("*", ".*")
						.replace("?", ".");
					results.add(quoted);
				}
			}
			descriptor.setResults(results);
			
			// Log patterns go through the same wildcard-to-regex conversion as the preview
			// patterns.
			Set<String> logs = new HashSet<String>();
			if(log.getTextTrim() != null)
			{
				for (String nextItem : getCommaSeparatedEntries(log.getTextTrim()))
				{
					String quoted = nextItem
						.replace(".", "\\.")
						.replace("*", ".*")
						.replace("?", ".");
					logs.add(quoted);
				}
			}
			descriptor.setLogs(logs);
			
			environmentDescriptors.add(descriptor);
			
		}
		configuration.setEnvironmentDescriptors(environmentDescriptors);
		
		//Analyze TransactionForm
		Element transactionFormElement = (Element) document.selectSingleNode(TRANSACTION_FORM_PATH);
		if(transactionFormElement != null)
		{
			// Double backslashes are replaced first so "a\\b" yields one separator, not two; then
			// single backslashes and slashes, then ${home}. For example "${home}\etc\form.xdp"
			// becomes "<package dir>/etc/form.xdp" on a slash-separated system.
			String transactionFormElementContent = transactionFormElement.getTextTrim();
			transactionFormElementContent = transactionFormElementContent
									.replace("\\\\", File.separator)
									.replace("\\", File.separator)
									.replace("/", File.separator)
									.replace(HOME_VARIABLE, aWorkDir.getAbsolutePath());
			configuration.setXdpFile(new File(transactionFormElementContent));
			log.info("xdp-file[" + configuration.getXdpFile().getAbsolutePath() + "] configured in config-file[" + aConfigFile.getAbsolutePath() + "]");
		}
		else
		{
			log.info("no xdp-file configured in config-file[" + aConfigFile.getAbsolutePath() + "]");
		}
		
		//Analyze Fonts
		Element fontElement = (Element) document.selectSingleNode(FONT_PATH);
		if(fontElement != null)
		{
			// The font location gets the same separator and ${home} rewriting as the
			// transaction-form path; only the first location element is read.
			String fontElementContent = fontElement.getTextTrim();
			fontElementContent = fontElementContent
									.replace("\\\\", File.separator)
									.replace("\\", File.separator)
									.replace("/", File.separator)
									.replace(HOME_VARIABLE, aWorkDir.getAbsolutePath());
			configuration.setFontFile(new File(fontElementContent));
			log.info("font-file[" + configuration.getFontFile().getAbsolutePath() + "] configured in config-file[" + aConfigFile.getAbsolutePath() + "]");
		}
		else
		{
			log.info("no font-file configured in config-file[" + aConfigFile.getAbsolutePath() + "]");
		}
		
		//Analyze Materials
		List<Element> materialElements = document.selectNodes(TRANSACTION_FORM_MATERIAL_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(TRANSACTION_FORM_MATERIAL_PATH);
		// All six attributes are mandatory, and the first missing one raises an
		// RSTXParsingException naming that attribute path.
		for (Element next : materialElements)
		{
			String name = next.attributeValue(NAME);
			if(name == null)
				throw new RSTXParsingException(TRANSACTION_FORM_MATERIAL_PATH + "@" + NAME, aConfigFile.getAbsolutePath());
			String description = next.attributeValue(DESCRIPTION);
			if(description == null)
				throw new RSTXParsingException(TRANSACTION_FORM_MATERIAL_PATH + "@" + DESCRIPTION, aConfigFile.getAbsolutePath());
			String width = next.attributeValue("width");
			if(width == null)
				throw new RSTXParsingException(TRANSACTION_FORM_MATERIAL_PATH + "@width", aConfigFile.getAbsolutePath());
			String height = next.attributeValue("height");
			if(height == null)
				throw new RSTXParsingException(TRANSACTION_FORM_MATERIAL_PATH + "@height", aConfigFile.getAbsolutePath());
			String thickness = next.attributeValue("thickness");
			if(thickness == null)
				throw new RSTXParsingException(TRANSACTION_FORM_MATERIAL_PATH + "@thickness", aConfigFile.getAbsolutePath());
			String weight = next.attributeValue("weight");
			if(weight == null)
				throw new RSTXParsingException(TRANSACTION_FORM_MATERIAL_PATH + "@weight", aConfigFile.getAbsolutePath());

			RSTXFormMaterial material = new RSTXFormMaterial();
			material.setName(name);
			material.setDescription(description);
			// Weight text goes through getGWithoutDimension and width, height and thickness go
			// through getMMWithoutDimension before they are stored as numbers.
			material.setWeight(new RSMaterialWeight().value(DimensionUtil.getGWithoutDimension(weight)));
			material.setDimension(new RSMaterialDimension()
										.width(DimensionUtil.getMMWithoutDimension(width))
										.height(DimensionUtil.getMMWithoutDimension(height))
										.thickness(DimensionUtil.getMMWithoutDimension(thickness))
										);
			configuration.addTxformMaterial(material);
		}

		//Analyze PageBackGrounds
		List<Element> pageBGElements = document.selectNodes(TRANSACTION_FORM_PAGE_BG_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(TRANSACTION_FORM_PAGE_BG_PATH);
		for (Element next : pageBGElements)
		{
			// Each background maps a page name to a file name whose text must not be empty; the
			// text is stored raw, and ${home} is resolved later in analyzePackage.
			String pageName = next.attributeValue(PAGENAME_ATTRIBUTE);
			if(pageName == null)
				throw new RSTXParsingException(TRANSACTION_FORM_PAGE_BG_PATH + "@" + PAGENAME_ATTRIBUTE, aConfigFile.getAbsolutePath());
			if(next.getTextTrim().equals(""))
			{
				RSException e = new RSException("illegal empty filename for backgrounds in config-file[{{filepath}}]");
				e.code("rs.txform-revision.import.parsing-error.illegal-empty-filename");
				e.add("filepath",aConfigFile.getAbsolutePath());
				throw e;
			}
			// Backgrounds are keyed by page name, and analyzePackage looks them up by the names of
			// the pages on the revision content.
			configuration.addTxformPageBackGround(pageName, next.getTextTrim());
		}

		//Analyzing TestData
		List<Element> testDataElements = document.selectNodes(TESTDATA_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(TESTDATA_PATH);
		for (Element next : testDataElements)
		{
			Element name = (Element) next.selectSingleNode(NAME);
			if(name == null)
				throw new RSTXParsingException(TESTDATA_PATH + "/" + NAME, aConfigFile.getAbsolutePath());
			Element description = (Element) next.selectSingleNode(DESCRIPTION);
			if(description == null)
				throw new RSTXParsingException(TESTDATA_PATH + "/" + DESCRIPTION, aConfigFile.getAbsolutePath());
			Element path = (Element) next.selectSingleNode(PATH);
			if(path == null)
				throw new RSTXParsingException(TESTDATA_PATH + "/" + PATH, aConfigFile.getAbsolutePath());
			
			// The name, description and value children must all exist, but only the name must be
			// non-empty; the description and path may be empty text.
			if(name.getTextTrim().equals(""))
			{
				RSException e = new RSException("illegal empty name for test-data in config-file[{{filepath}}]");
				e.code("rs.txform-revision.import.parsing-error.illegal-empty-test-data-name");
				e.add("filepath", aConfigFile.getAbsolutePath());
				throw e;
			}
			TXFormTestData testData = new TXFormTestData();
			testData.setName(name.getTextTrim());
			testData.setDescription(description.getTextTrim());
			testData.setPath(path.getTextTrim());
			configuration.addTestData(testData);
		}

		//Analyzing Variables
		List<Element> dsVariableElements = document.selectNodes(DS_VARIABLE_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(DS_VARIABLE_PATH);
		for (Element next : dsVariableElements)
		{
			Element name = (Element) next.selectSingleNode(NAME);
			if(name == null)
				throw new RSTXParsingException(DS_VARIABLE_PATH + "/" + NAME, aConfigFile.getAbsolutePath());
			Element description = (Element) next.selectSingleNode(DESCRIPTION);
			if(description == null)
				throw new RSTXParsingException(DS_VARIABLE_PATH +"/" + DESCRIPTION, aConfigFile.getAbsolutePath());
			
			if(name.getTextTrim().equals(""))
			{
				RSException e = new RSException("illegal empty name for ds-variable in config-file[{{filepath}}]");
				e.code("rs.txform-revision.import.parsing-error.illegal-empty-ds-var-name");
				e.add("filepath", aConfigFile.getAbsolutePath());
				throw e;
			}
			
			// Variable names get the "DS." prefix, so an inputVariable named "Customer" is stored
			// as "DS.Customer".
			TXFormDSVariable variable = new TXFormDSVariable().name("DS." + name.getTextTrim()).description(description.getTextTrim());
			// Each values/value entry needs name and description children; their trimmed texts
			// become the allowed value and its description.
			List<Element> dsVariableValueElements = next.selectNodes(DS_VARIABLE_VALUE_PATH) == null ? Collections.EMPTY_LIST : next.selectNodes(DS_VARIABLE_VALUE_PATH);
			for (Element valueElement : dsVariableValueElements)
			{
				Element valueName = (Element) valueElement.selectSingleNode(NAME);
				if(valueName == null)
					throw new RSTXParsingException(DS_VARIABLE_VALUE_PATH + "/" + NAME, aConfigFile.getAbsolutePath());

				Element valueDescription = (Element) valueElement.selectSingleNode(DESCRIPTION);
				if(valueDescription == null)
					throw new RSTXParsingException(DS_VARIABLE_VALUE_PATH + "/" + DESCRIPTION, aConfigFile.getAbsolutePath());
				
				variable.addValue(new TXFormDSVariableValue().value(valueName.getTextTrim()).description(valueDescription.getTextTrim()));
			}
			configuration.addVariable(variable);
		}
		
		//Analyze PhysicalSupplement
		Element physicalSupplementElement = (Element) document.selectSingleNode(PHYSICAL_SUPPLEMENT_PATH);
		// The configuration object is always attached, even without a physicalSupplement element,
		// so analyzePackage can call isAllowed on it without a null check.
		TXFormPhysicalSupplementConfiguration physicalSupplementConfiguration = new TXFormPhysicalSupplementConfiguration();
		configuration.setPhysicalSupplementConfiguration(physicalSupplementConfiguration);
		if(physicalSupplementElement != null)
		{
			//allowed
			Element allowed = (Element) physicalSupplementElement.selectSingleNode("allowed");
			if(allowed != null && allowed.getTextTrim() != null)
			{
				// Only the text TRUE, in any case, enables it; any other text leaves the flag as
				// the new object set it.
				if(allowed.getTextTrim().equalsIgnoreCase("TRUE"))
					physicalSupplementConfiguration.setAllowed(true);
			}

			//name
			Element name = (Element) physicalSupplementElement.selectSingleNode("name");
			if(name != null && name.getTextTrim() != null)
			{
				// An empty name is ignored so the name stays null and analyzePackage falls back to
				// its default extension-point name.
				if(name.getTextTrim().length() > 0)
					physicalSupplementConfiguration.setName(name.getTextTrim());
			}
		}
		
		//Analyze LogicalSupplement
		Element logicalSupplementElement = (Element) document.selectSingleNode(LOGICAL_SUPPLEMENT_PATH);
		// Parsed like the physical supplement, with the extra useOnlyTransactionFormPaper flag
		// that also needs TRUE in any case.
		TXFormLogicalSupplementConfiguration logicalSupplementConfiguration = new TXFormLogicalSupplementConfiguration();
		configuration.setLogicalSupplementConfiguration(logicalSupplementConfiguration);
		if(logicalSupplementElement != null)
		{
			//allowed
			Element allowed = (Element) logicalSupplementElement.selectSingleNode("allowed");
			if(allowed != null && allowed.getTextTrim() != null)
			{
				if(allowed.getTextTrim().equalsIgnoreCase("TRUE"))
					logicalSupplementConfiguration.setAllowed(true);
			}

			//useOnlyTransactionFormPaper
			Element transactionFormPaperOnly = (Element) logicalSupplementElement.selectSingleNode("useOnlyTransactionFormPaper");
			if(transactionFormPaperOnly != null && transactionFormPaperOnly.getTextTrim() != null)
			{
				if(transactionFormPaperOnly.getTextTrim().equalsIgnoreCase("TRUE"))
					logicalSupplementConfiguration.setTransactionFormPaperOnly(true);
			}
			
			//name
			Element name = (Element) logicalSupplementElement.selectSingleNode("name");
			if(name != null && name.getTextTrim() != null)
			{
				if(name.getTextTrim().length() > 0)
					logicalSupplementConfiguration.setName(name.getTextTrim());
			}
		}
		
		//Analyze Shipment
		Element shipmentElement = (Element) document.selectSingleNode(SHIPMENT_PATH);
		// The postage element's optionalSupplementCanExceedPostage text sets the content flag for
		// whether an optional supplement can increase postage, and again only TRUE in any case
		// sets it.
		RSTXFormShipmentConfig shipmentConfig = new RSTXFormShipmentConfig();
		configuration.setShipmentConfig(shipmentConfig);
		if(shipmentElement != null)
		{
			Element optionalSupplementCanExceedPostage = (Element) shipmentElement.selectSingleNode("optionalSupplementCanExceedPostage");
			if(optionalSupplementCanExceedPostage != null && optionalSupplementCanExceedPostage.getTextTrim() != null)
			{
				if(optionalSupplementCanExceedPostage.getTextTrim().equalsIgnoreCase("TRUE"))
					shipmentConfig.setOptionalSupplementCanIncreasePostage(true);
			}
		}
		
		//Analyze Whitespace
		Element whitespaceElement = (Element) document.selectSingleNode(WHITESPACE_PATH);
		// Always attached; the maxSpace, overflow and part settings are read only when a
		// whitespace element exists.
		TXFormWhitespaceConfiguration whitespaceConfiguration = new TXFormWhitespaceConfiguration();
		configuration.setWhitespaceConfiguration(whitespaceConfiguration);
		if(whitespaceElement != null)
		{
			//allowed
			Element allowed = (Element) whitespaceElement.selectSingleNode("allowed");
			if(allowed != null && allowed.getTextTrim() != null)
			{
				if(allowed.getTextTrim().equalsIgnoreCase("TRUE"))
					whitespaceConfiguration.setAllowed(true);
			}
			
			//name
			Element name = (Element) whitespaceElement.selectSingleNode("name");
			if(name != null && name.getTextTrim() != null)
			{
				if(name.getTextTrim().length() > 0)
					whitespaceConfiguration.setName(name.getTextTrim());
			}
			
			//maxSpace
			Element maxSpace = (Element) whitespaceElement.selectSingleNode("maxSpace");
			if(maxSpace != null && maxSpace.getTextTrim() != null)
			{
				if(maxSpace.getTextTrim().length() > 0)
				{
					try
					{
						// maxSpace must parse as an integer from 0 to 100 inclusive. The thrown
						// Exception and any NumberFormatException land in the same catch, so "150"
						// and "abc" both become the illegal-maxspace error.
						int maxSpaceInt = Integer.parseInt(maxSpace.getTextTrim());
						if(maxSpaceInt < 0 || maxSpaceInt > 100)
							throw new Exception();
						whitespaceConfiguration.setMaxSpace(maxSpaceInt);
					}
					catch (Exception e)
					{
						RSException rse = new RSException("illegal entry for maxSpace[{{maxspace}}] in config-file[{{filepath}}]");
						rse.code("rs.txform-revision.import.parsing-error.illegal-maxspace");
						rse.add("filepath",aConfigFile.getAbsolutePath());
						rse.add("maxspace",maxSpace.getTextTrim());
						throw rse;
					}
				}
			}
			
			//overflow
			Element overflow = (Element) whitespaceElement.selectSingleNode("overflow");
			if(overflow != null && overflow.getTextTrim() != null)
			{
				if(overflow.getTextTrim().length() > 0)
				{
					try
					{
						// The text is upper-cased before the enum lookup, so the constant names
						// match regardless of case, and unknown names raise the illegal-overflow
						// error.
						whitespaceConfiguration.setOverflow(RSWhiteSpaceOverflow.valueOf(overflow.getTextTrim().toUpperCase()));
					}
					catch (IllegalArgumentException e)
					{
						RSException rse = new RSException("illegal entry for overflow[{{overflow}}] in config-file[{{filepath}}]");
						rse.code("rs.txform-revision.import.parsing-error.illegal-overflow");
						rse.add("filepath",aConfigFile.getAbsolutePath());
						rse.add("overflow",overflow.getTextTrim());
						throw rse;
					}
				}
			}
			
			//Parts
			List<Element> partElements = whitespaceElement.selectNodes(WHITESPACE_PART_PATH) == null ? Collections.EMPTY_LIST : whitespaceElement.selectNodes(WHITESPACE_PART_PATH);
			for (Element partElement : partElements)
			{
				Element partName = (Element) partElement.selectSingleNode(NAME);
				if(partName == null)
					throw new RSTXParsingException(WHITESPACE_PART_PATH + "/" + NAME, aConfigFile.getAbsolutePath());
				
				Element partDescription = (Element) partElement.selectSingleNode(DESCRIPTION);
				if(partDescription == null)
					throw new RSTXParsingException(WHITESPACE_PART_PATH + "/" + DESCRIPTION, aConfigFile.getAbsolutePath());
				
				// Parts whose name is empty are skipped without an error, but their description
				// element must still exist.
				if(partName.getTextTrim() != null)
				{
					if(partName.getTextTrim().length() > 0)
					{
						RSWhiteSpacePart part = new RSWhiteSpacePart();
						part.setName(partName.getTextTrim());
						part.setDescription(partDescription.getTextTrim());
						whitespaceConfiguration.getParts().add(part);
					}
				}
			}
			
		}
		
		return configuration;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isInsideDir(File aBaseDir, File aFile) throws IOException
	{
		String base = aBaseDir.getCanonicalPath();
		String path = aFile.getCanonicalPath();
		// A separator is appended to the base before the prefix test, so with base "/tmp/a" the
		// path "/tmp/a/x" counts as inside but "/tmp/ab" does not.
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Splits on commas and trims each piece. Inner empty pieces are kept ("a,,b" gives "a", "",
	 * "b"), and an empty input gives one empty entry because String.split returns the original
	 * string when nothing is split.
	 */
	private static List<String> getCommaSeparatedEntries(String aOriginal)
	{
		List<String> result = new ArrayList<String>();
		String[] split = aOriginal.split("\\,");
		for (String next : split)
		{
			result.add(next.trim());
		}
		return result;
	}

	/**
	 * Builds the revision content from the zip in a fixed order. The package is unpacked and its
	 * configuration read, then the XDP is parsed into the revision before backgrounds are attached
	 * to the pages present afterwards. Fonts, materials, variables, test data, extension points,
	 * shipment and package info are then copied over. Any invalid reference throws an RSException,
	 * and the scratch directory is deleted on both success and failure.
	 */
	private RSRevision<RSTXFormContent> analyzePackage(File aTxDataFile) throws Exception
	{
		
		File tempDirFile = null;
		File tempDir = null;
		try
		{
			RSRevision<RSTXFormContent> revision = new RSRevision<RSTXFormContent>();
			revision.setContent(new RSTXFormContent());
			
			//temp. Directory erzeugen
			tempDirFile = File.createTempFile("tempdir", "");
			// The temp file serves only to obtain a unique name; the actual extraction directory
			// with that name is created under workDir.
			tempDir = new File(workDir, tempDirFile.getName());
			tempDir.mkdirs();
			
			//Zip auspacken
			ZipUtil.unzip(aTxDataFile, tempDir);
			
			//Konfigurationsdatei analysieren
			File configFile = new File(tempDir,RS_CONFIGURATION_FILE);
			// The configuration file must sit at etc/rs_package_configuration.xml inside the
			// unpacked zip, or the package is rejected.
			if(!configFile.exists())
			{
				RSException e = new RSException("invalid zip-file[{{zip}}] -> config-file[{{config}}] not found");
				e.code("rs.txform-revision.import.invalid-package.invalid-zip-file");
				e.add("zip", aTxDataFile.getAbsolutePath());
				e.add("config",RS_CONFIGURATION_FILE);
				throw e;
			}
			TXFormPackageConfiguration configuration = analyzeConfiguration(configFile, tempDir);
			
			//XDP analysieren
			if(configuration.getXdpFile() != null)
			{
				// The xdp file must exist and resolve inside the extraction directory, so a
				// configured path that leaves the package is rejected as invalid.
				if(!configuration.getXdpFile().exists() || !isInsideDir(tempDir, configuration.getXdpFile()))
				{
					RSException e = new RSException("invalid xdp-file-path[{{xdp}}] in config-file[{{config}}]");
					e.code("rs.txform-revision.import.invalid-package.invalid-xdp-path");
					e.add("xdp", configuration.getXdpFile().getAbsolutePath());
					e.add("config",RS_CONFIGURATION_FILE);
					throw e;
				}
				new XDPParser(configuration.getXdpFile()).parse(revision);
				String xdpFilename = configuration.getXdpFile().getName();
				// Strips only the last extension, and only when the dot is not the first
				// character. For example "invoice.form.xdp" gives "invoice.form", while ".xdp"
				// stays ".xdp".
				if(xdpFilename.lastIndexOf(".") > 0)
				{
					xdpFilename = xdpFilename.substring(0, xdpFilename.lastIndexOf("."));
				}
				revision.getProperties().put("XDPFILENAME", xdpFilename);
			}
			else
			{
				RSException e = new RSException("no xdp-file defined in config-file[{{config}}]");
				e.code("rs.txform-revision.import.invalid-package.no-xdp");
				e.add("config",RS_CONFIGURATION_FILE);
				throw e;
			}
			
			//Fonts analysieren
			if(configuration.getFontFile() != null)
			{
				// A font file is optional, but if one is configured it must exist and lie inside
				// the extraction directory before FontParser reads it.
				if(!configuration.getFontFile().exists() || !isInsideDir(tempDir, configuration.getFontFile()))
				{
					RSException e = new RSException("invalid font-file-path[{{font}}] in config-file[{{config}}]");
					e.code("rs.txform-revision.import.invalid-package.invalid-font-path");
					e.add("font", configuration.getFontFile().getAbsolutePath());
					e.add("config",RS_CONFIGURATION_FILE);
					throw e;
				}
				revision.getContent().setFonts(new FontParser(configuration.getFontFile()).parse());
			}
			
			//Materials
			revision.getContent().setMaterials(configuration.getMaterials());
			
			//Backgrounds
			for (RSTXFormPage next : revision.getContent().getTxformPages())
			{
				// Pages without a configured background are left untouched; configured names have
				// only ${home} replaced and no separator rewriting.
				String bgFilename = configuration.getTxformPageBackGrounds().get(next.getName());
				if(bgFilename != null)
				{
					//Pfad anpassen
					bgFilename = bgFilename.replace(HOME_VARIABLE, tempDir.getAbsolutePath());
					File bgFile = new File(bgFilename);
					if(!bgFile.exists() || !isInsideDir(tempDir, bgFile))
					{
						RSException e = new RSException("background-image-file does not exist[{{bg}}]");
						e.code("rs.txform-revision.import.invalid-package.bg-image-file");
						e.add("bg",bgFile.getAbsolutePath());
						throw e;
					}
					// The image is copied to storage before the extraction directory is deleted,
					// and the returned item id is stored as the page's locator.
					DataWriter writer = dataWriterFactory.createWriter(null);
					String itemID = writer.submit(bgFile, new Properties());
					next.setBgImageLocator(itemID);
				}
			}
			
			//DS Variables
			revision.getContent().setVariables(configuration.getVariables());
			
			//TestData
			revision.getContent().setTestData(configuration.getTestData());
			
			//Physical Supplement Allowed
			TXFormPhysicalSupplementConfiguration physicalSupplementConfiguration = configuration.getPhysicalSupplementConfiguration();
			// Each allowed extension point is added under its configured name or a fixed default
			// name; when one is not allowed, nothing is added for it.
			if(physicalSupplementConfiguration.isAllowed())
			{
				revision.getContent().getExtensionPoints().add(new RSExtensionPoint()
					.name(physicalSupplementConfiguration.getName() != null ? physicalSupplementConfiguration.getName() : "PHYSICAL_SUPPLEMENT")
					.content(new PhysicalSupplementExtensionPointContent())
				);
			}
			
			//Logical Supplement Allowed
			TXFormLogicalSupplementConfiguration logicalSupplementConfiguration = configuration.getLogicalSupplementConfiguration();
			if(logicalSupplementConfiguration.isAllowed())
			{
				revision.getContent().getExtensionPoints().add(new RSExtensionPoint()
					.name(logicalSupplementConfiguration.getName() != null ? logicalSupplementConfiguration.getName() : "LOGICAL_SUPPLEMENT")
					.content(new LogicalSupplementExtensionPointContent().transactionFormPaperOnly(logicalSupplementConfiguration.isTransactionFormPaperOnly()))
				);
			}
			
			//Shipment-Config
			revision.getContent().setShipmentConfig(configuration.getShipmentConfig());
			
			//Whitespace
			TXFormWhitespaceConfiguration whitespaceConfiguration = configuration.getWhitespaceConfiguration();
			if(whitespaceConfiguration.isAllowed())
			{
				revision.getContent().getExtensionPoints().add(new RSExtensionPoint()
					.name(whitespaceConfiguration.getName() != null ? whitespaceConfiguration.getName() : "WHITESPACE")
					.content(new WhitespaceExtensionPointContent()
									.maxSpace(whitespaceConfiguration.getMaxSpace())
									.overflow(whitespaceConfiguration.getOverflow())
									.parts(whitespaceConfiguration.getParts())
					)
				);
			}
			
			//PackageInfo
			revision.getContent().setApiVersion(configuration.getApiVersion());
			// The environment descriptors hold the regex-converted result and log patterns that
			// analyzeConfiguration built.
			revision.getContent().setEnvironmentDescriptors(configuration.getEnvironmentDescriptors());
			
			return revision;
		}
		finally
		{
			//temp. Directory löschen
			FileUtil.deleteSilently(tempDir);
			// Deletion happens in finally so the unpacked files never outlive the call, whether
			// analysis succeeded or threw.
			FileUtil.deleteSilently(tempDirFile);
		}
	}
	
	/**
	 * Runs one TXFORM-REVISION job. It loads the revision and fetches its zip, analyzes the zip,
	 * and records TERMINATED as OK or ERROR in the result properties. The finally block always
	 * terminates the job with those properties plus ANALYZED_CONTENT, which stays null when
	 * analysis failed.
	 */
	@Override
	protected void doWork(RSWorkResponse aResponse) throws Exception
	{
		// The job must carry TXFORM-REVISION-ID; it is the only input this worker reads from the
		// job.
		String txformRevisionID = aResponse.job.getProperty("TXFORM-REVISION-ID");
		RSRevision<RSTXFormContent> analyzed = null;
		RSProperties p = new RSProperties();
		try
		{
			//TransactionForm Revision holen
			RSRevision<RSTXFormContent> loaded = txformRevisionService.getByID(txformRevisionID);
			// A missing revision or a revision without a data locator aborts before any file is
			// read, and it goes through the same error path as analysis failures.
			if(loaded == null)
				throw new RSUnknownEntityException("txform-revision",txformRevisionID);

			//Daten-Data holen
			if(loaded.getContent() == null || loaded.getContent().getDataLocator() == null)
				throw new RSException("no import data for[{{id}}]").code("rs.txform-revision.import.empty-data").add("id", txformRevisionID);
			// The null argument is passed through unchanged to the factory; the locator stored on
			// the loaded content identifies the zip.
			DataReader<StorageItem> txformRevisionReader = dataReaderFactory.getReader(null);
			File txDataFile = txformRevisionReader.getFile(loaded.getContent().getDataLocator());
			
			//Zip Analysieren
			analyzed = analyzePackage(txDataFile);
			// Set only after analyzePackage returned, so OK always comes with a non-null analyzed
			// revision.
			p.setProperty("TERMINATED", "OK");
			log.info("txform-revision[" + txformRevisionID + "] analyzed");
		}
		catch (Exception e)
		{
			log.error("error during txform-revision[" + txformRevisionID + "] analyzing: " + e.getMessage(),e);
			// RSExceptions add their code, template and properties so the caller can render a
			// localized message, while other exceptions report only their message.
			if(e instanceof RSException)
			{
				p.setProperty("ERROR-CODE", ((RSException)e).getCode());
				p.setProperty("ERROR-TEMPLATE", ((RSException)e).getTemplate());
				p.put("ERROR-PROPERTIES",((RSException)e).getProperties());
			}
			p.setProperty("TERMINATED", "ERROR");
			p.setProperty("ERROR", e.getMessage());
			// Returning here still runs the finally block, so the job is terminated exactly once
			// on both paths.
			return;
		}
		finally
		{
			//Job beenden
			p.put("ANALYZED_CONTENT", analyzed);
			// Termination reports the outcome through the worker service and is the only place
			// results leave this worker.
			workerService.terminate(aResponse.job.getID(), p);
		}
	}

	/**
	 * Injected dependency; it must be set before the first job, because doWork uses it without a
	 * null check.
	 */
	public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService)
	{
		txformRevisionService = aTxformRevisionService;
	}
	
	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory)
	{
		dataReaderFactory = aDataReaderFactory;
	}
	
	public void setWorkDir(String aWorkDir)
	{
		workDir = aWorkDir;
	}
	
	public void setDataWriterFactory(DataWriterFactory aDataWriterFactory)
	{
		dataWriterFactory = aDataWriterFactory;
	}
	
}
