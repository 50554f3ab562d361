/*
 * Extends the stored width and height with a thickness string. The overrides of width and height
 * return RSMaterialDimension so a chain can end in thickness.
 */
package de.welreren.rs.workspace.api;

/**
 * Abmessungen eines Materials einschliesslich seiner Staerke
 */
public class RSMaterialDimension extends RSDimension {
   private static final long serialVersionUID = 1L;

   private String thickness;

   public String getThickness ( ) {
      return this.thickness;
   }

   public void setThickness ( String aThickness ) {
      this.thickness = aThickness;
   }

   /**
    * Without this override, new RSMaterialDimension().height("2").thickness("1") would not
    * compile, because the inherited method returns RSDimension.
    */
   @Override
   public RSMaterialDimension height ( String aHeight ) {
      setHeight ( aHeight );
      return this;
   }

   @Override
   public RSMaterialDimension width ( String aWidth ) {
      setWidth ( aWidth );
      return this;
   }

   /**
    * Chainable form of setThickness, usable after width and height thanks to the overrides above.
    */
   public RSMaterialDimension thickness ( String aThickness ) {
      setThickness ( aThickness );
      return this;
   }
}
