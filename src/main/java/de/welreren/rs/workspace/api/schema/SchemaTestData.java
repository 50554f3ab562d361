package de.welreren.rs.workspace.api.schema;

import de.welreren.rs.workspace.api.RSTestData;

public class SchemaTestData extends RSTestData {
  /**
   * serial version id
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * key the data-locator
   */
  public static final String DATA_LOCATOR = "data-locator";

  /**
   * get the data-locator
   * 
   * @return the locator
   */
  public String getDataLocator() {
    // Stored as an RSTestData property under DATA_LOCATOR, so this shares its value with the
    // "data-locator" property.
    return getProperty(DATA_LOCATOR);
  }

  /**
   * set the data-locator
   * 
   *  @param aLocator the locator
   */
  public void setDataLocator(String aLocator) {
    setProperty(DATA_LOCATOR, aLocator);
  }
}
