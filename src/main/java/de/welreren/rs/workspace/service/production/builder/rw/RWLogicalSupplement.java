package de.welreren.rs.workspace.service.production.builder.rw;

/**
 * Element: RWLogicalSupplement
 */
public class RWLogicalSupplement extends RWSupplement {
  private static final long serialVersionUID = 1L;
  
  /**
   * Defaults to false until it is set.
   */
  private boolean transactionFormPaperOnly; 
  
  /**
   * Provides access to the {@link #type} property to ensure we get the correct type
   * Sets the {@link #type type} accordingly.
   * 
   */
  public RWLogicalSupplement() {
    // Fixes the type discriminator for every instance built through this constructor.
    super.type = "logicalSupplement";
  }

  /**
   * @return the transactionFormPaperOnly
   */
  public boolean isTransactionFormPaperOnly() {
    return this.transactionFormPaperOnly;
  }

  /**
   * @param aTransactionFormPaperOnly a.i.
   */
  public void setTransactionFormPaperOnly(boolean aTransactionFormPaperOnly) {
    this.transactionFormPaperOnly = aTransactionFormPaperOnly;
  }
}
