/*
 * Serializable bean holding whether physical supplements are allowed and their name. A new
 * instance reports false and null until the setters are called, and the setters store values
 * without checks. TXFormPackageConfiguration keeps one instance of it, reachable through its
 * getter and setter.
 */
package de.welreren.rs.workspace.service.txform;

import java.io.Serializable;

public class TXFormPhysicalSupplementConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;
  // ---------------------------------------------------------------------------
  // private

  /** allowed yes/no ? */
  private boolean allowed;

  /** physicalSupplement-Beassagung. */
  private String name;

  // ---------------------------------------------------------------------------
  // setter/getter

  /**
   * Ist physicalSupplement generell erlaubt
   * @return true/false
   */
  public boolean isAllowed() {
    return allowed;
  }

  public void setAllowed(boolean aAllowed) {
    allowed = aAllowed;
  }

  /**
   * PhysicalSupplement-Beassagung
   * @return Beassagung
   */
  public String getName() {
    return name;
  }

  public void setName(String aName) {
    name = aName;
  }

}
