package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSException;

/**
 * Wird geworfen, wenn eine Referenz auf ein nicht (mehr) aktives Artefakt verwendet werden soll,
 * z.B. auf eine alte Revision oder ein deaktiviertes Artefakt.
 */
public class RSActiveReferenceException extends RSException {
   private static final long serialVersionUID = 1L;

   /**
    * All constructors only pass through to RSException. The class adds no state; only its type
    * tells it apart.
    */
   public RSActiveReferenceException ( ) {
      super();
   }

   public RSActiveReferenceException ( String aMessage ) {
      super(aMessage);
   }

   public RSActiveReferenceException ( Throwable t ) {
      super(t);
   }

   public RSActiveReferenceException ( String aMessage, Throwable t ) {
      super(aMessage, t);
   }
}
