/*
 * Gathers ACL actions into two separate sets filled by the add methods; duplicates collapse, and
 * the getters return the sets themselves, not copies, so callers see later additions and can
 * change them.
 */
package de.welreren.rs.workspace.service;

import de.welreren.rs.acl.api.RSACLAction;

import java.util.HashSet;
import java.util.Set;

/**
 * Hilfsklasse
 */
public class ActionResult {

  private Set<RSACLAction> allRequired = new HashSet<RSACLAction>();
  private Set<RSACLAction> oneRequired = new HashSet<RSACLAction>();

  /**
   * Properties 
   */
  public void addToAllRequired(RSACLAction aAction) {
    allRequired.add(aAction);
  }
  public void addToOneRequired(RSACLAction aAction) {
    oneRequired.add(aAction);
  }
  public Set<RSACLAction> getAllRequired() {
    return allRequired;
  }
  public Set<RSACLAction> getOneRequired() {
    return oneRequired;
  }
}
