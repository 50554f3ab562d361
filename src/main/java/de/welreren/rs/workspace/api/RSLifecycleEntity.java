package de.welreren.rs.workspace.api;

/**
 * Gibt an, dass ein Objekt einen <em>Lebenszyklus</em> mit einer {@link RSLifecyclePhase} besitzt.
 */
public interface RSLifecycleEntity {

   /**
    * Setzt die Phase im Lifecycle des Objektes.
    */
   void setPhase ( RSLifecyclePhase aPhase );

   /**
    * Liefert die aktuelle Phase im Lifecycle des Objektes.
    */
   RSLifecyclePhase getPhase ( );

}
