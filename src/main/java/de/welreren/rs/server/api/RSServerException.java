/*
 * Server-side RSException subtype; each constructor passes its message and cause straight to
 * RSException, so code catching RSException also catches it.
 */
package de.welreren.rs.server.api;

import de.welreren.rs.core.api.RSException;

public class RSServerException extends RSException
{
   private static final long serialVersionUID = 1L;

   public RSServerException()
   {
      super();
   }
   
   public RSServerException(String aMessage)
   {
      super(aMessage);
   }
   
   public RSServerException(Throwable t)
   {
      super(t);
   }
   
   public RSServerException(String aMessage,Throwable t)
   {
      super(aMessage,t);
   }
}
