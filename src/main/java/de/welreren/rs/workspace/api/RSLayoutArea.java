/*
 * Names an area of a layout with a location and dimension taken from RSShape and an optional
 * resource string. Every setter has a chainable form returning RSLayoutArea.
 */
package de.welreren.rs.workspace.api;

/**
 * Ein benannter Bereich eines Layouts (Lage und Abmessung) mit einem optionalen Verweis auf eine
 * Ressource ({@link #getResource()}).
 */
public class RSLayoutArea extends RSShape {
   private static final long serialVersionUID = 1L;

   private String name;
   private String resource;

   public String getResource ( ) {
      return this.resource;
   }

   public void setResource ( String aResource ) {
      this.resource = aResource;
   }

   public String getName() {
      return this.name;
   }

   public void setName ( String aName ) {
      this.name = aName;
   }

   public RSLayoutArea name ( String aName ) {
      setName ( aName );
      return this;
   }

   public RSLayoutArea resource ( String aResource ) {
      setResource ( aResource );
      return this;
   }

   /**
    * The override narrows the return type, so a chain like new
    * RSLayoutArea().location(l).dimension(d).name("a").resource("r") keeps access to name and
    * resource after the inherited setters.
    */
   @Override
   public RSLayoutArea dimension ( RSDimension aDimension ) {
      setDimension(aDimension);
      return this;
   }

   @Override
   public RSLayoutArea location ( RSLocation aLocation ) {
      setLocation(aLocation);
      return this;
   }
}
