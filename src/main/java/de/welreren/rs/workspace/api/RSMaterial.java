package de.welreren.rs.workspace.api;

import java.io.Serializable;
import java.util.Map;

/**
 * Common contract for logical and physical materials. Size and weight are separate value objects,
 * and the size values are strings.
 */
public interface RSMaterial extends Serializable {
   public static final long serialVersionUID = 1L;

   /** Liefert die Abmessungen des {@link RSMaterial} */
   public RSMaterialDimension getDimension();

   /** Setzt die Abmessungen des {@link RSMaterial} */
   public void setDimension ( RSMaterialDimension aDimension );

   /** Liefert das Gewicht des {@link RSMaterial} */
   public RSMaterialWeight getWeight();

   /** Setzt das Gewicht des {@link RSMaterial} */
   public void setWeight(RSMaterialWeight aWeight);

   /**
    * Verweis auf eine Vorschaudarstellung des Materials.
    *
    * @return Locator der Vorschaudarstellung
    */
   public String getPreviewLocator();

   /** Setzt den Locator der Vorschaudarstellung */
   public void setPreviewLocator(String aLocator);

   /**
    * Name, description and properties give the same descriptive data for every material kind.
    */
   public String getName();
   public void setName(String aName);

   public String getDescription();
   public void setDescription(String aDescription);

   public Map<String, String> getProperties();
   public void setProperties(Map<String, String> aProperties);
}
