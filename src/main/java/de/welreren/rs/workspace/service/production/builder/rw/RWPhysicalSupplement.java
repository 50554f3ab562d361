package de.welreren.rs.workspace.service.production.builder.rw;

/**
 * Element: RWPhysicalSupplement
 */
public class RWPhysicalSupplement extends RWSupplement {
  private static final long serialVersionUID = 1L;

  /**
   * Provides access to the {@link #type} property to ensure we get the correct type
   * Sets the {@link #type type} accordingly.
   * 
   */
  public RWPhysicalSupplement() {
    super();
    // Runs after super(), so it overrides whatever type the superclass constructor set.
    super.type = "physicalSupplement";
  }
}
