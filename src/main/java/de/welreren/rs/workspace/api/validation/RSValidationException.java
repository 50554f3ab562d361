package de.welreren.rs.workspace.api.validation;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSValidationMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * this exceptions is thrown when validation errors occur
 * @category Exception
 */
public class RSValidationException extends RSException {
   private static final long serialVersionUID = 1L;
   private final RSValidationContext context;
   
   /**
    * creates an instance from validation context
    * @param aContext the context containing the validation messages
    */
   public RSValidationException(RSValidationContext aContext) {
      super("Validation errors detected: {{err}}");
      setCode("rs.validation.errors-detected");
      // A null context produces an empty error text instead of a NullPointerException.
      add("err", aContext != null ? aContext.buildErrorMessage() : "");
      context = aContext;
   }

   /**
    * @return the context
    */
   public RSValidationContext getContext() {
      return context;
   }
   
   /**
    * @return the validation messages
    */
   public List<RSValidationMessage> getMessages(){
	   if(context==null) {
		   // With a null context, each call returns a new empty list, so anything added to it is
		   // lost.
		   return new ArrayList<RSValidationMessage>();
	   }
	   return context.getMessages();
   }
   
}
