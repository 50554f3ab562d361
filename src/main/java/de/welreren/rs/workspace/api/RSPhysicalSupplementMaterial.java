package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * Ein physisches <b>Supplement Material</b> mit Angaben zur Faltung.
 */
public class RSPhysicalSupplementMaterial extends RSWorkspaceMaterial implements Serializable {
   public static final long serialVersionUID = 1L;

   /** Faltungstyp, {@link RSFoldType#DEFAULT} falls nicht gesetzt */
   private RSFoldType foldType;

   /** Anzahl der Lagen bei Faltung */
   private int                    foldLayers;

   /**
    * A null fold type is replaced by DEFAULT and stored on read, so setFoldType(null) reads back
    * as DEFAULT.
    */
   public RSFoldType getFoldType ( ) {
      if ( this.foldType == null ) {
         this.foldType = RSFoldType.DEFAULT;
      }
      return this.foldType;
   }

   public void setFoldType ( RSFoldType aFoldType ) {
      this.foldType = aFoldType;
   }

   /**
    * A plain int, so it is 0 if never set. It is not checked against the fold type or against
    * negative values.
    */
   public int getFoldLayers ( ) {
      return this.foldLayers;
   }

   public void setFoldLayers ( int aFoldLayers ) {
      this.foldLayers = aFoldLayers;
   }
}
