/*
 * Mutable holder for an extension point's name, description, typed content and string properties.
 * The name, description and content methods return this, so an instance can be filled in one
 * chain. The property map is created lazily on first read.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.workspace.api.extensionpoint.RSExtensionPointContent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Ein <em>Extension-Point</em> stellt eine (typisierte) Vorlage fuer eine Erweiterung einer Anwendung
 * bereit. Ein Extension Point ist charakteristisch durch
 * <ul>
 * <li>einen (typisierten) Inhalt</li>
 * <li>eine Auspraegung (properties)</li>
 * <li>einen Namen</li>
 * <li>eine (optionale) Beschreibung</li>
 * </ul>
 */
public class RSExtensionPoint<T extends RSExtensionPointContent> implements Serializable {
   public static final long serialVersionUID = 1L;

   private String            name;
   private String            description;
   private T                 content;
   /**
    * Stays null until getProperties or setProperties assigns it.
    */
   private Map<String, String> properties;

   /**
    * Chainable form of setName, e.g. new
    * RSExtensionPoint<C>().name("n").description("d").content(c).
    */
   public RSExtensionPoint<T> name(String aName) {
      setName(aName);
      return this;
   }

   public String getName() {
      return name;
   }

   public void setName ( String aName ) {
      this.name = aName;
   }

   public RSExtensionPoint<T> description ( String aDescription ) {
      setDescription(aDescription);
      return this;
   }

   public String getDescription ( ) {
      return this.description;
   }

   public void setDescription ( String aDescription ) {
      this.description = aDescription;
   }

   public RSExtensionPoint<T> content ( T aContent ) {
      setContent(aContent);
      return this;
   }

   public T getContent ( ) {
      return this.content;
   }

   public void setContent ( T aContent ) {
      this.content = aContent;
   }

   /**
    * Creates an empty HashMap on first call and keeps it, so callers can add entries straight into
    * the returned map. After setProperties(null), the next call creates a fresh empty map.
    */
   public Map<String, String> getProperties ( ) {
      if ( this.properties == null ) {
         this.properties = new HashMap<>();
      }
      return this.properties;
   }

   /**
    * Stores the given map reference itself, so later changes made through either reference are
    * visible through the other.
    */
   public void setProperties ( Map<String, String> aProperties ) {
      this.properties = aProperties;
   }
}
