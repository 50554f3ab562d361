/*
 * Storage contract for protocol records: insert, read one by string key, list by RSProtocolQuery,
 * delete by string key; each call may throw any Exception.
 */
package de.welreren.rs.protocol.service.protocol;

import de.welreren.rs.protocol.api.RSProtocolQuery;
import de.welreren.rs.protocol.api.RSProtocolRecord;

import java.util.List;

public abstract interface ProtocolDAO
{
   public void insert(RSProtocolRecord aRecord) throws Exception;

   public RSProtocolRecord selectByID(String aString) throws Exception;

   public List<RSProtocolRecord> selectByQuery(RSProtocolQuery aQuery) throws Exception;

   public void delete(String aString) throws Exception;
}
