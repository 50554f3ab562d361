package de.welreren.rs.workspace.service;

import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.workspace.api.RSWorkFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generische Basisfunktionalität für sogenannte WorkFlows. Ein WorkFlow modelliert dabei einen Automaten
 * bei dem es erlaubte und verbotene Transitionen gibt. Solch ein Workflow ist dann beispielsweise dazu 
 * geeignet Status-Maschienen o.ae. zu beschreiben
 */
public abstract class AbstractWorkFlow<T extends Enum<T>> implements RSWorkFlow<T> {

  // Der WorkFlow an sich
  private final Map<T, Set<T>> transitions = new HashMap<T, Set<T>>();
  
  /** Klassen die diese Basisklasse extenden müssen sich verpflichten den WorkFlow zu beschreiben */
  protected abstract void initTransitions(Map<T,Set<T>> aTransitions);
  
  /**
   * Konstruktor
   */
  public AbstractWorkFlow() {
    // initTransitions runs inside this constructor, before the subclass's own fields are
    // initialised. An override must therefore fill the map without relying on those fields.
    initTransitions(transitions);
  }
  
  @Override
  public Map<T, Set<T>> getDirectTransitions() {
    return Collections.unmodifiableMap(transitions);
  }

  @Override
  public Set<T> getDirectTransitionsFrom(T aFrom) {
    // Every state that is queried needs an entry, possibly an empty set. For a state with no entry
    // this returns null, and existsDirectTransition then fails on it.
    return getDirectTransitions().get(aFrom);
  }

  @Override
  public boolean existsDirectTransition(T aFrom, T aTo) {
    return getDirectTransitionsFrom(aFrom).contains(aTo);
  }

  /**
   * Breadth-first search with one recursion per level, so the recursion depth equals the path
   * length. aSources is the current frontier. The search ends with false once no unvisited state
   * is reachable. A target reached from several sources keeps the last predecessor written; any of
   * them lies on a path of equal length.
   */
  private boolean searchShortestPath(Set<T> aSources, Set<T> aVisited, Map<T, T> aPredecessors, T aTarget) throws Exception {
    if (aSources.isEmpty()) {
      return false;
    }
    if (aSources.contains(aTarget)) {
      return true;
    }
    Set<T> nextSearchSet  = new HashSet<T>(); // Die Menge die wir als nächstes durchsuchen wollen
    Set<T> targets        = null;             // Die Zielknoten der Kante, auf der wir uns befinden
    // Nun erstmal alle von den Startknoten erreichbaren Zielknoten zum nächsten Durchsuchen vormerken
    for (T next: aSources) {
      targets = getDirectTransitionsFrom(next);
      nextSearchSet.addAll(targets);
      // Die erreichbaren Ziele haben nun als Vorgänger den aktuellen Startknoten ...
      for (T nextTarget: targets) {
        // ... wobei ein Ziel schon sein kann (in einem etwas komplexeren Graphen), dass dies ja O.K ist,
        // weil wir nur an dem kürzesten Pfad interessiert sind
        if (!aVisited.contains(nextTarget) && !aSources.contains(nextTarget)) {
          aPredecessors.put(nextTarget, next);
        }
      }
    }
    aVisited.addAll(aSources);  // Die Startknoten wurden nun ja besucht
    nextSearchSet.removeAll(aVisited);  // bereits besuchte Ziele nicht erneut durchsuchen
    // Nun wurden (zu Beginn) alle Kanten ausgehend von den Startknoten besucht. Die nächste Menge die 
    // derart behandelt werden muss ist nun das Prüfergebnis von: 'sind wir schon da?' angewandt auf 
    // die neu zu besuchenden Ziele
    return searchShortestPath(nextSearchSet, aVisited, aPredecessors, aTarget);
  }
  
  @Override
  public List<T> getShortestTransitionPath(T aFrom, T aTo) throws Exception {
    Map<T, T> predecessors = new HashMap<T, T>(); // Diese Map enthält zu jedem Knoten X seinen Vorgänger Y
    // If aFrom equals aTo, the search succeeds at once and the result is [aTo].
    if (!searchShortestPath(CoreUtil.toSet(aFrom), new HashSet<T>(), predecessors, aTo)) {
      throw new Exception(new StringBuilder("no existing path from[").append(aFrom)
                                                                    .append("] to[")
                                                                    .append(aTo).append("]").toString());
    }
    // Diese Map enthält ja (pro Knoten X) die Kante von X nach Y. Um also an das Ergebnis zu kommen, 
    // muss man nun: 
    // 1. von ZIEL nach START gehen,
    // 2.  das JEWEILIGE ZIEL dabei hinzufügen, 
    // 3. den Pfad dadurch umkehren,
    // 4. und bei Erreichen von START den START hinzufügen (ohne einen Vorgänger zu haben!)
    List<T> result = new ArrayList<T>();
    result.add(aTo); // NR 2
    T actualPred = predecessors.get(aTo); // Vorgänger von ZIEL ist der erste
    // The walk ends at the first state without a predecessor, which is the start. For example,
    // with pred(ARCHIVE)=INACTIVE and pred(INACTIVE)=ACTIVE, the list builds as [ARCHIVE], then
    // [INACTIVE, ARCHIVE], then [ACTIVE, INACTIVE, ARCHIVE].
    while (actualPred != null) {
      result.add(0, actualPred); // NR 3 & 4
      actualPred = predecessors.get(actualPred);
    }
    return result;
  }
  
  // -----------------------------------------------------------------------------------------------
  // EIGEN IMPLEMENTIERUNG
  // -----------------------------------------------------------------------------------------------
  
  /** Ein HilfsSet zur einfachern 'Pfad'-Beschreibung */
  protected class TargetSet extends HashSet<T> {
    private static final long serialVersionUID = 1L;
    /**
     * Konstruktor mit mehreren Knoten
     */
    @SafeVarargs
    public TargetSet(T... aStates) {
      // Calling it with no arguments gives an empty set, which marks a state with no outgoing
      // transitions.
      for (T status: aStates) {
        this.add(status);
      }
    }
  } // Set

}
