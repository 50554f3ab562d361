/*
 * Holds the data of one form revision: pages, extension points, variables, test data, fonts,
 * materials, environment descriptors, shipment settings and a status with message. Variables, test
 * data and fonts live in maps keyed by name. The set methods rebuild a map from a list, the add
 * methods reject a name already present, and the list getters return new sorted copies. Each list
 * and map is created empty on first access, so those getters never return null. Extension points
 * are found either by the target names of extensions or by the runtime type of their content.
 */
package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSFont;
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;
import de.welreren.rs.workspace.api.RSRevisionContent;
import de.welreren.rs.workspace.api.RSTXFormMaterial;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.RSTXFormShipmentConfig;
import de.welreren.rs.workspace.api.RSTestDataComparator;
import de.welreren.rs.workspace.api.extensionpoint.LogicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.PhysicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.RSExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.WhitespaceExtensionPointContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Custom xdp-revision.
 */
public class RSTXFormContent extends RSRevisionContent
{
	public static final long serialVersionUID = 1L;
	public static final String CONTENT_STATUS_CHANGED_KEY = "CONTENT-STATUS-CHANGED";
	public static final String CONTENT_STATUS_CHANGED_VALUE = "TRUE";
	public static final String ANALYZED_CONTENT_KEY = "ANALYZED_CONTENT";
	public static final String XDPFILE_KEY = "XDPFILENAME";
	public static final String UUID_KEY = "XDP:UUID";
	public static final String FORM_NAME_KEY = "XDP:FORMNAME";
	/**
	 * The typed extension-point lookups further down select by content class, not by these names.
	 */
	public static final String DEFAULT_PHYSICAL_SUPPLEMENT_EXTENSION_POINT_NAME = "PHYSICAL_SUPPLEMENT";
	public static final String DEFAULT_LOGICAL_SUPPLEMENT_EXTENSION_POINT_NAME = "LOGICAL_SUPPLEMENT";
	public static final String DEFAULT_WHITESPACE_EXTENSION_POINT_NAME = "WHITESPACE";
	/**
	 * Null until setStatus is called, since nothing here gives it an initial value.
	 */
	private RSTXFormContentStatus status;
	private String statusMessage;
	/**
	 * The only input to buildSignature, so contents with equal locators get equal signatures.
	 */
	private String dataLocator;
	private List<RSTXFormPage> txformPages;
	private List<RSExtensionPoint<? extends RSExtensionPointContent>> extensionPoints;
	/**
	 * Keyed by each variable's name at the time it was stored; test data and fonts below follow
	 * the same scheme.
	 */
	private Map<String, TXFormDSVariable> variables;
	private Map<String, TXFormTestData> testData;
	private Map<String, RSFont> fonts;
	private RSTXFormShipmentConfig shipmentConfig;
	private String apiVersion;
	private List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors;
	private List<RSTXFormMaterial> materials;

	public List<RSTXFormMaterial> getMaterials()
	{
		if (materials == null)
		{
			materials = new ArrayList<>();
		}
		return materials;
	}

	/**
	 * Stores the given list itself, so later changes by the caller show up here. A null makes the
	 * next getMaterials start a fresh empty list.
	 */
	public void setMaterials(List<RSTXFormMaterial> aMaterials)
	{
		materials = aMaterials;
	}

	@Override
	public String buildSignature()
	{
		// StringBuilder appends a null locator as the text "null", so an unset locator yields
		// "sign:null", and "a/b" yields "sign:a/b".
		final StringBuilder sb = new StringBuilder().append("sign:").append(dataLocator);
		return sb.toString();
	}

	public String getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(String aApiVersion)
	{
		apiVersion = aApiVersion;
	}

	public List<RSProductionBundleEnvironmentDescriptor> getEnvironmentDescriptors()
	{
		if (environmentDescriptors == null)
		{
			environmentDescriptors = new ArrayList<>();
		}
		return environmentDescriptors;
	}

	public void setEnvironmentDescriptors(List<RSProductionBundleEnvironmentDescriptor> aEnvironmentDescriptors)
	{
		environmentDescriptors = aEnvironmentDescriptors;
	}

	/**
	 * Setzt die Variablen, nach Namen abgelegt.
	 * 
	 * @param aVariables die Liste der Variablen
	 */
	public void setVariables(List<TXFormDSVariable> aVariables)
	{
		// The map is built completely before it is assigned, so a rejected list leaves the
		// previous variables in place. A null list throws NullPointerException at the loop.
		final Map<String, TXFormDSVariable> map = new HashMap<String, TXFormDSVariable>();
		for (final TXFormDSVariable next : aVariables)
		{
			if (next == null)
			{
				throw new IllegalArgumentException("illegal null-variable");
			}
			// A repeated name is rejected, and this includes two variables whose name is null,
			// since HashMap accepts a null key. For example, [DS.a, DS.b, DS.a] fails on the third
			// entry.
			if (map.get(next.getName()) != null)
			{
				throw new IllegalArgumentException(new StringBuilder().append("double variable[").append(next).append("]").toString());
			}
			map.put(next.getName(), next);
		}
		variables = map;
	}

	/**
	 * Returns null for an unknown name; the lazy map getter lets this work before any variable was
	 * set.
	 */
	public TXFormDSVariable getVariable(String aVariableName)
	{
		return getVariablesMap().get(aVariableName);
	}

	public List<TXFormDSVariable> getVariables()
	{
		// A new list on each call, sorted by TXFormDSVariableComparator; reordering or trimming it
		// leaves the stored map unchanged.
		final List<TXFormDSVariable> list = new ArrayList<TXFormDSVariable>(getVariablesMap().values());
		Collections.sort(list, new TXFormDSVariableComparator());
		return list;
	}

	private Map<String, TXFormDSVariable> getVariablesMap()
	{
		if (variables == null)
		{
			variables = new HashMap<>();
		}
		return variables;
	}

	/**
	 * Setzt die Test-Data, nach Namen abgelegt.
	 * 
	 * @param aTestData die Liste der Test-Data
	 */
	public void setTestData(List<TXFormTestData> aTestData)
	{
		// Same all-or-nothing rebuild and duplicate-name rule as setVariables.
		final Map<String, TXFormTestData> map = new HashMap<String, TXFormTestData>();
		for (final TXFormTestData next : aTestData)
		{
			if (next == null)
			{
				throw new IllegalArgumentException("illegal null-testdata");
			}
			if (map.get(next.getName()) != null)
			{
				throw new IllegalArgumentException(new StringBuilder().append("double testdata[").append(next).append("]").toString());
			}
			map.put(next.getName(), next);
		}
		testData = map;
	}

	public TXFormTestData getTestData(String aTestDataName)
	{
		return getTestDataMap().get(aTestDataName);
	}

	public List<TXFormTestData> getTestData()
	{
		final List<TXFormTestData> list = new ArrayList<TXFormTestData>(getTestDataMap().values());
		// The order comes from RSTestDataComparator; getTestDataUnsorted below skips the sort and
		// yields HashMap iteration order.
		Collections.sort(list, new RSTestDataComparator());
		return list;
	}
	
	public List<TXFormTestData> getTestDataUnsorted()
	{
		return new ArrayList<TXFormTestData>(getTestDataMap().values());
	}

	private Map<String, TXFormTestData> getTestDataMap()
	{
		if (testData == null)
		{
			testData = new HashMap<>();
		}
		return testData;
	}

	public void setFonts(List<RSFont> aFonts)
	{
		// Same rebuild and duplicate rule as setVariables. Names are compared exactly, so "Arial"
		// and "arial" may both be stored.
		final Map<String, RSFont> map = new HashMap<>();
		for (final RSFont next : aFonts)
		{
			if (next == null)
			{
				throw new IllegalArgumentException("illegal null-font");
			}
			if (map.get(next.getName()) != null)
			{
				throw new IllegalArgumentException(new StringBuilder().append("double font[").append(next).append("]").toString());
			}
			map.put(next.getName(), next);
		}
		fonts = map;
	}

	public RSFont getFont(String aFontName)
	{
		return getFontsMap().get(aFontName);
	}

	public List<RSFont> getFonts()
	{
		final List<RSFont> list = new ArrayList<>(getFontsMap().values());
		// Sorted with RSFontComparator, so fonts with a null name come first.
		Collections.sort(list, new RSFontComparator());
		return list;
	}

	private Map<String, RSFont> getFontsMap()
	{
		if (fonts == null)
		{
			fonts = new HashMap<>();
		}
		return fonts;
	}

	/**
	 * Returns this for chaining. The entry is keyed by the name at insertion, so a later setName
	 * on the variable does not move it in the map.
	 */
	public RSTXFormContent addVariable(TXFormDSVariable aVariable)
	{
		if (getVariablesMap().get(aVariable.getName()) != null)
		{
			throw new IllegalArgumentException(new StringBuilder().append("double variable[").append(aVariable).append("]").toString());
		}
		getVariablesMap().put(aVariable.getName(), aVariable);
		return this;
	}

	/**
	 * Same duplicate check and chaining as addVariable, applied to the test-data map.
	 */
	public RSTXFormContent addTestData(TXFormTestData aTestData)
	{
		if (getTestDataMap().get(aTestData.getName()) != null)
		{
			throw new IllegalArgumentException(new StringBuilder().append("double test-data[").append(aTestData).append("]").toString());
		}
		getTestDataMap().put(aTestData.getName(), aTestData);
		return this;
	}

	/**
	 * Same duplicate check and chaining as addVariable, applied to the font map.
	 */
	public RSTXFormContent addFont(RSFont aFont)
	{
		if (getFontsMap().get(aFont.getName()) != null)
		{
			throw new IllegalArgumentException(new StringBuilder().append("double font[").append(aFont).append("]").toString());
		}
		getFontsMap().put(aFont.getName(), aFont);
		return this;
	}

	public String getDataLocator()
	{
		return dataLocator;
	}

	public void setDataLocator(String aDataLocator)
	{
		dataLocator = aDataLocator;
	}

	public List<RSTXFormPage> getTxformPages()
	{
		if (txformPages == null)
		{
			txformPages = new ArrayList<>();
		}
		return txformPages;
	}
	
	/**
	 * Reads the field directly instead of through getTxformPages, so it returns null for both an
	 * unset and an empty page list, without creating one.
	 */
	public RSTXFormPage getLastTxformPage()
	{
		if(txformPages != null && txformPages.size() > 0)
		{
			return txformPages.get(txformPages.size() - 1);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Shares the caller's list the same way setMaterials does; whatever it holds last is what
	 * getLastTxformPage returns.
	 */
	public void setTxformPages(List<RSTXFormPage> aTxformPages)
	{
		txformPages = aTxformPages;
	}

	/**
	 * Pages keep call order, and getLastTxformPage returns the most recently appended one.
	 */
	public RSTXFormContent addPage(RSTXFormPage aTxformPage)
	{
		getTxformPages().add(aTxformPage);
		return this;
	}

	public List<RSExtensionPoint<? extends RSExtensionPointContent>> getExtensionPoints()
	{
		if (extensionPoints == null)
		{
			extensionPoints = new ArrayList<>();
		}
		return extensionPoints;
	}

	public void setExtensionPoints(List<RSExtensionPoint<? extends RSExtensionPointContent>> aExtensionPoints)
	{
		extensionPoints = aExtensionPoints;
	}

	/**
	 * Rebuilt on every call from the current list. If two points share a name, the later one in
	 * the list replaces the earlier.
	 */
	private Map<String, RSExtensionPoint<?>> getExtensionPointMap()
	{
		final Map<String, RSExtensionPoint<?>> pointMap = new HashMap<>();
		for (final RSExtensionPoint<?> next : getExtensionPoints())
		{
			pointMap.put(next.getName(), next);
		}
		return pointMap;
	}

	/**
	 * The result follows the order of the extension's targets. Targets with no matching point are
	 * skipped, and a repeated target name adds its point again.
	 */
	public List<RSExtensionPoint<?>> getExtensionPointsByExtension(RSExtension<?> aExtension)
	{
		final List<RSExtensionPoint<?>> result = new ArrayList<>();
		final Map<String, RSExtensionPoint<?>> pointMap = getExtensionPointMap();
		for (final String name : aExtension.getTargets())
		{
			if (pointMap.get(name) != null)
			{
				result.add(pointMap.get(name));
			}
		}
		return result;
	}

	public List<RSExtensionPoint<?>> getExtensionPointsByExtensions(List<RSExtension<?>> aExtensions)
	{
		final List<RSExtensionPoint<?>> result = new ArrayList<>();
		final Map<String, RSExtensionPoint<?>> pointMap = getExtensionPointMap();
		// Gathering targets into a set first means a point named by several extensions appears
		// only once. The result then follows HashSet order, not input order.
		final Set<String> targets = new HashSet<String>();
		for (final RSExtension<?> next : aExtensions)
		{
			targets.addAll(next.getTargets());
		}
		for (final String name : targets)
		{
			if (pointMap.get(name) != null)
			{
				result.add(pointMap.get(name));
			}
		}
		return result;
	}

	/**
	 * Selects points by the runtime class of their current content, so a point with null content
	 * is never returned. The cast is unchecked, and the isInstance test on the content is what
	 * backs it.
	 */
	@SuppressWarnings("unchecked")
	private <T extends RSExtensionPointContent> List<RSExtensionPoint<T>> getExtensionPointByContent(Class<T> aContentClass)
	{
		final List<RSExtensionPoint<T>> result = new ArrayList<>();
		for (final RSExtensionPoint<? extends RSExtensionPointContent> next : getExtensionPoints())
		{
			if (aContentClass.isInstance(next.getContent()))
			{
				result.add((RSExtensionPoint<T>)next);
			}
		}
		return result;
	}

	public List<RSExtensionPoint<PhysicalSupplementExtensionPointContent>> getPhysicalSupplementExtensionPoints()
	{
		return getExtensionPointByContent(PhysicalSupplementExtensionPointContent.class);
	}

	public List<RSExtensionPoint<LogicalSupplementExtensionPointContent>> getLogicalSupplementExtensionPoints()
	{
		return getExtensionPointByContent(LogicalSupplementExtensionPointContent.class);
	}

	public List<RSExtensionPoint<WhitespaceExtensionPointContent>> getWhitespaceExtensionPoints()
	{
		return getExtensionPointByContent(WhitespaceExtensionPointContent.class);
	}

	public RSTXFormContentStatus getStatus()
	{
		return status;
	}

	public void setStatus(RSTXFormContentStatus aStatus)
	{
		status = aStatus;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public void setStatusMessage(String aStatusMessage)
	{
		statusMessage = aStatusMessage;
	}
	
	public RSTXFormShipmentConfig getShipmentConfig()
	{
		return shipmentConfig;
	}
	
	public void setShipmentConfig(RSTXFormShipmentConfig aShipmentConfig)
	{
		shipmentConfig = aShipmentConfig;
	}
}
