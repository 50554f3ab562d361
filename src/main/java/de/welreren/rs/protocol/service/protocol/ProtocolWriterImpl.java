/*
 * Writes a protocol record, filling in the current user as actor when none is set, then handing it
 * to the protocol service's create, which stores a copy with a new ID.
 */
package de.welreren.rs.protocol.service.protocol;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.auth.UserLocator;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolService;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;

public class ProtocolWriterImpl implements ProtocolWriter
{
   private ProtocolService protocolService;
   private UserLocator userLocator;
   
   @Override
   public RSProtocolRecord write(RSProtocolRecord aRecord) throws RSException
   {
      // Changes the caller's record in place; a null record fails here with a NullPointerException
      // before the service's own null check.
      if(aRecord.getActor() == null)
      {
         aRecord.setActor(userLocator.getCurrentUser());
      }
      return protocolService.create(aRecord);
   }

   public void setProtocolService(ProtocolService aProtocolService)
   {
      this.protocolService = aProtocolService;
   }
   
   public void setUserLocator(UserLocator aUserLocator)
   {
      this.userLocator = aUserLocator;
   }
}
