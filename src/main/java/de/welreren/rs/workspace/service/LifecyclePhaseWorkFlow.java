/*
 * Allows ACTIVE and INACTIVE to switch back and forth, with only INACTIVE leading to ARCHIVE; so
 * the shortest path from ACTIVE to ARCHIVE is ACTIVE, INACTIVE, ARCHIVE.
 */
package de.welreren.rs.workspace.service;

import de.welreren.rs.workspace.api.RSLifecyclePhase;

import java.util.Map;
import java.util.Set;

/**
 * HIer wird der Lebenszyklus von WS-Objekten modelliert
 */
public class LifecyclePhaseWorkFlow extends AbstractWorkFlow<RSLifecyclePhase> {

  @Override
  protected void initTransitions(Map<RSLifecyclePhase, Set<RSLifecyclePhase>> aTransitions) {
    aTransitions.put(RSLifecyclePhase.ACTIVE, new TargetSet( 
      RSLifecyclePhase.INACTIVE 
    ));
    aTransitions.put(RSLifecyclePhase.INACTIVE, new TargetSet( 
      RSLifecyclePhase.ACTIVE,
      RSLifecyclePhase.ARCHIVE 
    ));
    // ARCHIVE gets an empty set rather than no entry, so lookups from it find no targets instead
    // of null.
    aTransitions.put(RSLifecyclePhase.ARCHIVE, new TargetSet( 
        // Keine weiteren Übergänge
    ));
  }

}
