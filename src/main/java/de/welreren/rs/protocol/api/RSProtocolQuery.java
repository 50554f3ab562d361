/*
 * Serializable set of filter values for a protocol-record search: object, workspace, scope, actor,
 * a date range and a result limit. Each value has a getter and setter; limit and object also have
 * chaining forms that return this, so a query can be built as new
 * RSProtocolQuery().limit(10).object(id).
 */
package de.welreren.rs.protocol.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Helper class to build queries for protocol records
 *
 */
public class RSProtocolQuery implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Stays 50 unless limit or setLimit is called.
    */
   private int limit = 50;
   private String object;
   private String workspace;
   private String scope;
   private Date dateFrom;
   private Date dateTo;
   private String actor;
   
   public int getLimit()
   {
      return limit;
   }
   
   public void setLimit(int aLimit)
   {
      this.limit = aLimit;
   }
   
   /**
    * Sets the value through setLimit and returns this same query for chaining.
    */
   public RSProtocolQuery limit(int aLimit)
   {
      setLimit(aLimit);
      return this;
   }
   
   public String getObject()
   {
      return object;
   }
   
   public void setObject(String aObject)
   {
      this.object = aObject;
   }
   
   public RSProtocolQuery object(String aObject)
   {
      setObject(aObject);
      return this;
   }
   
   public String getScope()
   {
      return scope;
   }
   
   public void setScope(String aScope)
   {
      this.scope = aScope;
   }
   
   public String getWorkspace()
   {
      return workspace;
   }
   
   public void setWorkspace(String aWorkspace)
   {
      this.workspace = aWorkspace;
   }
   
   public Date getDateFrom()
   {
      return dateFrom;
   }
   
   public void setDateFrom(Date aDateFrom)
   {
      this.dateFrom = aDateFrom;
   }
   
   public Date getDateTo()
   {
      return dateTo;
   }
   
   public void setDateTo(Date aDateTo)
   {
      this.dateTo = aDateTo;
   }
   
   public String getActor()
   {
      return actor;
   }
   
   public void setActor(String aActor)
   {
      this.actor = aActor;
   }
}
