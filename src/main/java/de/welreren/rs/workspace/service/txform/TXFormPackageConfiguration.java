/*
 * Serializable holder for the settings of a form package: API version, environments, variables,
 * test data, XDP and font files, page backgrounds, supplement, whitespace and shipment settings,
 * and materials. Collection getters create an empty list or map on first access, so they never
 * return null, and they hand out the live collection. Variables and test data are kept in private
 * maps keyed by name, where a duplicate or null entry is rejected. They are read back as sorted
 * copies, so new entries must go through addVariable, addTestData or the setters.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;
import de.welreren.rs.workspace.api.RSTXFormMaterial;
import de.welreren.rs.workspace.api.RSTXFormShipmentConfig;
import de.welreren.rs.workspace.api.RSTestDataComparator;
import de.welreren.rs.workspace.api.txform.TXFormDSVariable;
import de.welreren.rs.workspace.api.txform.TXFormDSVariableComparator;
import de.welreren.rs.workspace.api.txform.TXFormTestData;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Konfiguration aus dem XDP.
 */
public class TXFormPackageConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;
  // ---------------------------------------------------------------------------
  // private

  /**
   * ApiVersion des Package. z. B: "1" oder "2".
   */
  private String apiVersion;

  /** Umgebungen eines Sendelaufs. */
  private List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors;

  /** Variablen. */
  private Map<String, TXFormDSVariable> variables;

  /** Testdaten. */
  private Map<String, TXFormTestData> testData;

  /** Das XDP */
  private File xdpFile;

  /** Font */
  private File fontFile;

  /** txformPageBackGround (pageName -> fileName) */
  private Map<String, String> txformPageBackGrounds;

  /** physicalSupplementConfiguration */
  private TXFormPhysicalSupplementConfiguration physicalSupplementConfiguration;

  /** logicalSupplementConfiguration */
  private TXFormLogicalSupplementConfiguration logicalSupplementConfiguration;

  /** whitespaceConfiguration */
  private TXFormWhitespaceConfiguration whitespaceConfiguration;

  /** ShippingConfig */
  private RSTXFormShipmentConfig shipmentConfig;

  /** materials. */
  private List<RSTXFormMaterial> materials;

  // ---------------------------------------------------------------------------
  // setter/getter

  /**
   * Materialien fuer das gesamte Txform.
   * @return Liste der Materialen
   */
  public List<RSTXFormMaterial> getMaterials() {
    // Lazy creation means callers may add directly to the returned list; passing null to
    // setMaterials only resets it to a fresh empty list on the next get.
    if (this.materials == null)
      this.materials = new ArrayList<RSTXFormMaterial>();
    return this.materials;
  }

  public void setMaterials(List<RSTXFormMaterial> aMaterials) {
    this.materials = aMaterials;
  }

  /**
   * Returns this so several materials can be added in one chained expression.
   */
  public TXFormPackageConfiguration addTxformMaterial(RSTXFormMaterial aMaterial) {
    getMaterials().add(aMaterial);
    return this;
  }

  /**
   * ApiVersion des Package. z. B: "1" oder "2".
   * @return apiVersion
   */
  public String getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(String aApiVersion) {
    apiVersion = aApiVersion;
  }

  /**
   * Umgebungen eines Sendelaufs.
   * @return umgebungen
   */
  public List<RSProductionBundleEnvironmentDescriptor> getEnvironmentDescriptors() {
    // Same lazy pattern as getMaterials: the live list is returned, and a null set through the
    // setter becomes an empty list on the next call.
    if (this.environmentDescriptors == null)
      this.environmentDescriptors = new ArrayList<RSProductionBundleEnvironmentDescriptor>();
    return environmentDescriptors;
  }

  public void setEnvironmentDescriptors(
      List<RSProductionBundleEnvironmentDescriptor> aEnvironmentDescriptors) {
    environmentDescriptors = aEnvironmentDescriptors;
  }

  /**
   * Hintergruende der einzelnen Seiten des Transaktionsformulars.
   * @return txformPageBackGrounds
   */
  public Map<String, String> getTxformPageBackGrounds() {
    // Keys are page names and values background file names, as filled by addTxformPageBackGround.
    if (this.txformPageBackGrounds == null)
      this.txformPageBackGrounds = new HashMap<String, String>();
    return txformPageBackGrounds;
  }

  public void setTxformPageBackGrounds(Map<String, String> aTxformPageBackGrounds) {
    txformPageBackGrounds = aTxformPageBackGrounds;
  }

  /**
   * A second call for the same page name overwrites the earlier file name without any error,
   * unlike addVariable.
   */
  public TXFormPackageConfiguration addTxformPageBackGround(String aPageName, String aFilename) {
    this.getTxformPageBackGrounds().put(aPageName, aFilename);
    return this;
  }

  /**
   * Variablen setzen.
   * @param aVariables Variablen
   */
  public void setVariables(List<TXFormDSVariable> aVariables) {
    // The new map is built aside and assigned only after every entry passed, so a null entry or
    // repeated name throws and leaves the previous variables in place; for names "x", "y", "x" the
    // third entry throws.
    Map<String, TXFormDSVariable> lMap = new HashMap<String, TXFormDSVariable>();
    for (TXFormDSVariable lValue : aVariables) {
      if (lValue == null) {
        throw new IllegalArgumentException("illegal null-variable");
      }
      if (lMap.get(lValue.getName()) != null) {
        throw new IllegalArgumentException("double variable[" + lValue + "]");
      }
      lMap.put(lValue.getName(), lValue);
    }
    this.variables = lMap;
  }

  /**
   * Liefert eine Variable.
   * @param aVariableName Name der Variablen
   * @return Variable
   */
  public TXFormDSVariable getVariable(String aVariableName) {
    // Returns null when no variable has that name.
    TXFormDSVariable lVar = getVariablesMap().get(aVariableName);
    return lVar;
  }

  /**
   * Liefert die Variablen.
   * @return Variablen
   */
  public List<TXFormDSVariable> getVariables() {
    // A new list is built on each call and sorted with TXFormDSVariableComparator, so changing it
    // does not affect the stored variables.
    List<TXFormDSVariable> lResult = new ArrayList<TXFormDSVariable>(getVariablesMap().values());
    Collections.sort(lResult, new TXFormDSVariableComparator());
    return lResult;
  }

  /**
   * Single lazily created map shared by getVariable, getVariables, setVariables and addVariable.
   */
  private Map<String, TXFormDSVariable> getVariablesMap() {
    if (this.variables == null)
      this.variables = new HashMap<String, TXFormDSVariable>();
    return this.variables;
  }

  /**
   * Liefert das xdp.
   * @return xdp-file
   */
  public File getXdpFile() {
    return xdpFile;
  }

  public void setXdpFile(File aXdpFile) {
    xdpFile = aXdpFile;
  }

  /**
   * Liefert das Font-File.
   * @return font-file
   */
  public File getFontFile() {
    return fontFile;
  }

  public void setFontFile(File aFontFile) {
    fontFile = aFontFile;
  }

  /**
   * ShippingConfig.
   * @return Erlaubte Shipments
   */
  public RSTXFormShipmentConfig getShipmentConfig() {
    return shipmentConfig;
  }

  /** setter */
  public void setShipmentConfig(RSTXFormShipmentConfig aShipmentConfig) {
    shipmentConfig = aShipmentConfig;
  }

  /**
   * Liefert die physicalSupplement Konfiguration.
   * @return Konfiguration
   */
  public TXFormPhysicalSupplementConfiguration getPhysicalSupplementConfiguration() {
    return physicalSupplementConfiguration;
  }

  /** setter */
  public void setPhysicalSupplementConfiguration(
      TXFormPhysicalSupplementConfiguration aPhysicalSupplementConfiguration) {
    physicalSupplementConfiguration = aPhysicalSupplementConfiguration;
  }

  /**
   * Liefert die logicalSupplement Konfiguration.
   * @return Konfiguration
   */
  public TXFormLogicalSupplementConfiguration getLogicalSupplementConfiguration() {
    return logicalSupplementConfiguration;
  }

  /** setter */
  public void setLogicalSupplementConfiguration(
      TXFormLogicalSupplementConfiguration aLogicalSupplementConfiguration) {
    logicalSupplementConfiguration = aLogicalSupplementConfiguration;
  }

  /**
   * Liefert die whitespace Konfiguration.
   * @return Konfiguration
   */
  public TXFormWhitespaceConfiguration getWhitespaceConfiguration() {
    return whitespaceConfiguration;
  }

  /** setter */
  public void setWhitespaceConfiguration(TXFormWhitespaceConfiguration aWhitespaceConfiguration) {
    whitespaceConfiguration = aWhitespaceConfiguration;
  }

  /**
   * Liefert die Testdaten.
   * @return testdaten
   */
  public List<TXFormTestData> getTestData() {
    // Sorted copy, ordered by RSTestDataComparator; like getVariables it cannot be used to add
    // entries.
    List<TXFormTestData> lResult = new ArrayList<TXFormTestData>(getTestDataMap().values());
    Collections.sort(lResult, new RSTestDataComparator());
    return lResult;
  }

  /**
   * Testdaten setzen.
   * @param aTestData Testdaten
   */
  public void setTestData(List<TXFormTestData> aTestData) {
    // Same all-or-nothing check as setVariables: a null entry or a repeated name throws before the
    // stored test data are replaced.
    Map<String, TXFormTestData> lMap = new HashMap<String, TXFormTestData>();
    for (TXFormTestData lValue : aTestData) {
      if (lValue == null) {
        throw new IllegalArgumentException("illegal null-testdata");
      }
      if (lMap.get(lValue.getName()) != null) {
        throw new IllegalArgumentException("double testdata[" + lValue + "]");
      }
      lMap.put(lValue.getName(), lValue);
    }
    this.testData = lMap;
  }

  /**
   * Liefert Testdaten.
   * @param aTestDataName Name der Testdaten
   * @return Testdaten
   */
  public TXFormTestData getTestData(String aTestDataName) {
    // Returns null for an unknown test-data name.
    TXFormTestData lTestData = getTestDataMap().get(aTestDataName);
    return lTestData;
  }

  private Map<String, TXFormTestData> getTestDataMap() {
    if (this.testData == null)
      this.testData = new HashMap<String, TXFormTestData>();
    return this.testData;
  }

  // ---------------------------------------------------------------------------
  // public methodes

  /**
   * Hinzufuegen einer Variablen.
   * @param aVariable Variable
   * @return this
   */
  public TXFormPackageConfiguration addVariable(TXFormDSVariable aVariable) {
    // A name already present throws; the existing variable stays unchanged.
    if (getVariablesMap().get(aVariable.getName()) != null) {
      throw new IllegalArgumentException("double variable[" + aVariable + "]");
    }
    getVariablesMap().put(aVariable.getName(), aVariable);
    return this;
  }

  /**
   * Hinzufuegen von Testdaten.
   * @param aTestData Testdaten
   * @return this
   */
  public TXFormPackageConfiguration addTestData(TXFormTestData aTestData) {
    // Same duplicate check as addVariable, keyed by test-data name.
    if (getTestDataMap().get(aTestData.getName()) != null) {
      throw new IllegalArgumentException("double test-data[" + aTestData + "]");
    }
    getTestDataMap().put(aTestData.getName(), aTestData);
    return this;
  }

}
