package de.welreren.rs.workspace.api.validation;

import de.welreren.rs.workspace.api.RSValidationMessage;
import de.welreren.rs.workspace.api.RSValidationMessageLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the validation messages created by a validation procedure.
 * 
 */
public class RSValidationContext implements Serializable {
   private static final long serialVersionUID = 1L;
   private List<RSValidationMessage> messages;
   
   /**
    * get the messages, lazy generation
    */
   public final List<RSValidationMessage> getMessages() {
      // The list is created on first access, so it also comes back after setMessages(null).
      if (messages == null) {
         messages = new ArrayList<RSValidationMessage>();
      }
      return messages;
   }

   /**
    * set the complete list of messages
    * @param aMessages
    */
   public final void setMessages(List<RSValidationMessage> aMessages) {
      // The given list is stored, not copied, so later changes the caller makes to it show up in
      // this context.
      messages = aMessages;
   }
   
   /**
    * add a single message to the current context
    * @param aMessage
    * @return
    */
   public final RSValidationContext addMessage(RSValidationMessage aMessage) {
      getMessages().add(aMessage);
      return this;
   }
   
   /**
    * count the number of error messages
    * @return
    */
   public final int countErrors() {
      return countMessages(RSValidationMessageLevel.ERROR);
   }
   
   /**
    * count the number of messages for a level
    * @param aLevel
    * @return
    */
   public final int countMessages(RSValidationMessageLevel aLevel) {
      int n = 0;
      for(RSValidationMessage next : getMessages()) {
         // aLevel must not be null; messages whose level is null are never counted.
         if (aLevel.equals(next.getLevel())) {
            n++;
         }
      }
      return n;
   }
   
   /**
    * build an error message from the current message list
    * @return
    */
   public final String buildErrorMessage() {
      StringBuilder errorString = new StringBuilder();
      // The result starts with the error count, followed by one line per error; two errors give
      // "2\nmsg1\nmsg2", and no errors give "0".
      errorString.append(countErrors());
      for(RSValidationMessage next : getMessages()) {
         if (RSValidationMessageLevel.ERROR.equals(next.getLevel())) {
            errorString.append("\n" + next.toString());
         }
      }
      return errorString.toString();
   }
}
