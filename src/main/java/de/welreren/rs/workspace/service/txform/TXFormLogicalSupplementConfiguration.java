package de.welreren.rs.workspace.service.txform;

import java.io.Serializable;

/**
 * Serializable settings for logical supplements: whether they are allowed, their label, and the
 * paper-only flag. Until set, both flags are false and the name is null.
 */
public class TXFormLogicalSupplementConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;
  // ---------------------------------------------------------------------------
  // private

  /** allowed yes/no ? */
  private boolean allowed;

  /** logicalSupplement-Beassagung. */
  private String name;

  /** TXFormPaperOnly ? */
  private boolean transactionFormPaperOnly;

  // ---------------------------------------------------------------------------
  // setter/getter

  /**
   * Ist logicalSupplement generell erlaubt.
   * @return true/false
   */
  public boolean isAllowed() {
    return allowed;
  }

  public void setAllowed(boolean aAllowed) {
    allowed = aAllowed;
  }

  /**
   * LogicalSupplement-Beassagung.
   * @return Beassagung
   */
  public String getName() {
    return name;
  }

  public void setName(String aName) {
    name = aName;
  }

  /**
   * Ist ein Transaktionsformular ein reines "Print-Only" Formular (z. B.
   * Repositionspapiere). Es wird ausschließlich mittels des Druckers ausgegeben.
   * 
   * @return true, wenn TXForm ein reines "Print-Only" Formular ist
   */
  public boolean isTransactionFormPaperOnly() {
    return transactionFormPaperOnly;
  }

  public void setTransactionFormPaperOnly(boolean aTransactionFormPaperOnly) {
    transactionFormPaperOnly = aTransactionFormPaperOnly;
  }

}
