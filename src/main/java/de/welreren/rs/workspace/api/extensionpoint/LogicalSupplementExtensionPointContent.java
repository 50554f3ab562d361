/*
 * Carries one boolean flag, transactionFormPaperOnly, for a logical supplement extension point; it
 * defaults to false and can be set through the plain setter or the chaining method.
 */
package de.welreren.rs.workspace.api.extensionpoint;

/**
 * An extension point for a logical supplement.
 * 
 */
public class LogicalSupplementExtensionPointContent extends RSExtensionPointContent {
    public static final long serialVersionUID = 1L;

    private boolean           transactionFormPaperOnly;

    public boolean isTransactionFormPaperOnly() {
        return transactionFormPaperOnly;
    }

    public void setTransactionFormPaperOnly(boolean transactionFormPaperOnly) {
        this.transactionFormPaperOnly = transactionFormPaperOnly;
    }

    /**
     * Delegates to the setter and returns this for chaining.
     */
    public LogicalSupplementExtensionPointContent transactionFormPaperOnly(boolean transactionFormPaperOnly) {
        setTransactionFormPaperOnly(transactionFormPaperOnly);
        return this;
    }
}
