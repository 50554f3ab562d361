package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;

/**
 * Element: RWLayoutAreaContent
 * => Provides information on the content in access to possible resource/extension
 */
public class RWLayoutAreaContent implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Both names must be set. If either is null, RWLayoutAreaConverter writes no resource element
   * for the area.
   */
  private String resourceName;
  private String extensionName;
  
  /**
   * @return the resourceName
   */
  public String getResourceName() {
    return this.resourceName;
  }

  /**
   * @param aResourceName a.i.
   */
  public void setResourceName(String aResourceName) {
    this.resourceName = aResourceName;
  }

  /**
   * @return the extensionName
   */
  public String getExtensionName() {
    return this.extensionName;
  }

  /**
   * @param aExtensionName a.i.
   */
  public void setExtensionName(String aExtensionName) {
    this.extensionName = aExtensionName;
  }

}
