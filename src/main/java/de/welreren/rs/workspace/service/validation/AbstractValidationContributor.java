package de.welreren.rs.workspace.service.validation;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSValidationMessage;
import de.welreren.rs.workspace.api.validation.RSValidationContext;

/**
 * Abstract base class for validation contributions.
 */
public abstract class AbstractValidationContributor 
extends RSAbstractService 
{

   /**
    * Prepended to every message code. For example, the prefix "rs.validation.extension." plus the
    * code "double-name" gives "rs.validation.extension.double-name".
    */
   protected abstract String getMessageCodePrefix();

   /**
    * Adds info message to context.
    *
    * @param aCtx
    * @param aCode message code
    * @param aMessage message content
    * @return message instance
    */
   public RSValidationMessage addInfoMessage(RSValidationContext aCtx, String aCode, String aMessage)
   {
      // The message is returned after being added, so callers can chain add() to fill placeholders
      // such as {{name}}.
      RSValidationMessage msg = RSValidationMessage.infoMessage(getMessageCodePrefix() + aCode, aMessage);
      aCtx.addMessage(msg);
      return msg;
   }

   /**
    * Adds warning message to context.
    *
    * @param aCtx
    * @param aCode message code
    * @param aMessage message content
    * @return message instance
    */
   public RSValidationMessage addWarningMessage(RSValidationContext aCtx, String aCode, String aMessage)
   {
      RSValidationMessage msg = RSValidationMessage.warningMessage(getMessageCodePrefix() + aCode, aMessage);
      aCtx.addMessage(msg);
      return msg;
   }

   /**
    * Adds error message to context.
    *
    * @param aCtx
    * @param aCode message code
    * @param aMessage message content
    * @return message instance
    */
   public RSValidationMessage addErrorMessage(RSValidationContext aCtx, String aCode, String aMessage)
   {
      RSValidationMessage msg = RSValidationMessage.errorMessage(getMessageCodePrefix() + aCode, aMessage);
      aCtx.addMessage(msg);
      return msg;
   }

}
