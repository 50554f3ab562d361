/*
 * Holds x and y coordinates as plain strings with chainable setters; RSLayoutArea takes one as its
 * location.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

public class RSLocation implements Serializable {
   private static final long serialVersionUID = 1L;

   private String x;
   private String y;

   public String getX ( ) {
      return this.x;
   }

   public void setX ( String aX ) {
      this.x = aX;
   }

   public String getY ( ) {
      return this.y;
   }

   public void setY ( String aY ) {
      this.y = aY;
   }

   /**
    * Returns this so calls chain, e.g. new RSLocation().x("0").y("12").
    */
   public RSLocation x ( String aX ) {
      setX ( aX );
      return this;
   }

   public RSLocation y ( String aY ) {
      setY ( aY );
      return this;
   }
}
