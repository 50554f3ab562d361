/*
 * Looks up the protocol records for one object by building a query that sets only the object and
 * passing it to the injected protocol service.
 */
package de.welreren.rs.protocol.service.protocol;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.protocol.api.RSProtocolQuery;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolReader;
import de.welreren.rs.protocol.api.protocol.ProtocolService;

import java.util.List;

public class ProtocolReaderImpl implements ProtocolReader
{
   private ProtocolService protocolService;

   @Override
   public List<RSProtocolRecord> getByObject(String aObject) throws RSException
   {
      return protocolService.getByQuery(new RSProtocolQuery().object(aObject)).getRecords();
   }
   
   /**
    * Has to run before getByObject; until then protocolService is null.
    */
   public void setProtocolService(ProtocolService aProtocolService)
   {
      this.protocolService = aProtocolService;
   }
}
