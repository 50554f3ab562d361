/*
 * Holds a width and a height as plain strings, with no parsing or unit handling, plus setters that
 * return this for chaining.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

public class RSDimension implements Serializable {
   private static final long serialVersionUID = 1L;

   private String width;
   private String height;

   public String getWidth ( ) {
      return this.width;
   }

   public void setWidth ( String aWidth ) {
      this.width = aWidth;
   }

   public String getHeight ( ) {
      return this.height;
   }

   public void setHeight ( String aHeight ) {
      this.height = aHeight;
   }

   /**
    * Returns this so calls chain, e.g. new RSDimension().width("10").height("5"); the subclass
    * RSMaterialDimension overrides it to keep its own type.
    */
   public RSDimension height ( String aHeight ) {
      setHeight ( aHeight );
      return this;
   }

   public RSDimension width ( String aWidth ) {
      setWidth ( aWidth );
      return this;
   }
}
