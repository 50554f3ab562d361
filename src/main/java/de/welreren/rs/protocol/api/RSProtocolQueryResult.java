/*
 * Serializable pair of the query that was run and the protocol records it produced.
 */
package de.welreren.rs.protocol.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the result of a query for protocol records
 *
 */
public class RSProtocolQueryResult implements Serializable
{
   private static final long serialVersionUID = 1L;
   private RSProtocolQuery query;
   private List<RSProtocolRecord> records;
   
   public RSProtocolQuery getQuery()
   {
      return query;
   }
   
   public void setQuery(RSProtocolQuery aQuery)
   {
      this.query = aQuery;
   }
   
   /**
    * Creates an empty list when none is set, including after setRecords(null), so callers can
    * iterate or add without a null check.
    */
   public List<RSProtocolRecord> getRecords()
   {
      if(records==null)
         records = new ArrayList<RSProtocolRecord>();
      return records;
   }
   
   public void setRecords(List<RSProtocolRecord> aRecords)
   {
      this.records = aRecords;
   }
}
