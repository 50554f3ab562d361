package de.welreren.rs.workspace.api;

import de.welreren.rs.core.util.CoreUtil;

import java.util.Set;

/**
 * Die Phasen im <b>Lebenszyklus</b> eines Objektes ({@link RSLifecycleEntity}).
 */
public enum RSLifecyclePhase {
   ACTIVE,
   INACTIVE,
   /**
    * ARCHIVE is in neither ACTIVE_PHASES nor INACTIVE_PHASES, only in ALL_PHASES. A new constant
    * must be added to the right set by hand.
    */
   ARCHIVE;

   /** Die aktiven Phasen */
   public static final Set  <RSLifecyclePhase> ACTIVE_PHASES =
         CoreUtil.toUnmodifiableSet (
               ACTIVE);

   /** Die inaktiven Phasen */
   public static final Set  <RSLifecyclePhase> INACTIVE_PHASES =
         CoreUtil.toUnmodifiableSet (
               INACTIVE);

   /** Alle Phasen */
   public static final Set  <RSLifecyclePhase> ALL_PHASES =
         CoreUtil.toUnmodifiableSet(RSLifecyclePhase.values());

}
