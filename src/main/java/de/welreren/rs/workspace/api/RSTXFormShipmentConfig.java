package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * Konfiguration der Zustell-Konfiguration
 */
public class RSTXFormShipmentConfig implements Serializable
{
  /**
   * Changing this value breaks reading instances serialized with the old one.
   */
  private static final long serialVersionUID = 1;  
 
  /**
   * Defaults to false until the setter enables it.
   */
  private boolean optionalSupplementCanIncreasePostage;

  @Deprecated  
  private boolean whitespaceCanIncreasePostage;
  
  /**
   * @return die Option geht an, ob der optionale Material das Material um 
   *         eine Portostufe anheben darf.
   */
  public boolean isOptionalSupplementCanIncreasePostage ()
  {
    return this.optionalSupplementCanIncreasePostage;
  }

  /**
   * @param aOptionalSupplementCanIncreasePostage ist die Option aktiviert, 
   *        wird für die Portoberechnung der Material um den optional 
   *        hinzugefügten Material betrachtet.
   */
  public void setOptionalSupplementCanIncreasePostage (boolean aOptionalSupplementCanIncreasePostage)
  {
    this.optionalSupplementCanIncreasePostage = aOptionalSupplementCanIncreasePostage;
  }
}
