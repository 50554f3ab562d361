package de.welreren.rs.workspace.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Workflow ueber die Zustaende eines Enum-Typs
 * 
 * @param <T> Workflow-Typ
 */
public interface RSWorkFlow<T extends Enum<T>>
{
  /**
   * @return Alle Transitions-Definitionen zum Workflow
   */
  public Map<T, Set<T>> getDirectTransitions ();

  /**
   * Ueberprueft ob die angeforderte Transition existiert
   * 
   * @param aFrom Ursprungszustand der Transition
   * @param aTo Neuer Status der Transition
   * 
   * @return <code>true</code>, wenn die Transition existiert, sonst <code>false</code>
   */
  public boolean existsDirectTransition (T aFrom, T aTo);
  
  /**
   * Ermittelt einfache Transitionen ohne Einhaltung von Regelpfaden
   * 
   * @param aFrom Ursprungsstatus
   *  
   * @return alle Zielzustaende ohne Einbezug von Regelpfaden 
   */
  public Set<T> getDirectTransitionsFrom (T aFrom);

  /**
   * Ermittelt die Transition vom Quell- zum neuen Status.
   * 
   * @param aFrom Ursprungsstatus
   * @param aTo Neuer Status
   * 
   * @return berechneten Transitions-Weg
   * 
   * @throws Exception bei Fehlern der Berechnung
   */
  public List<T> getShortestTransitionPath (T aFrom, T aTo) throws Exception;
}
