/*
 * Search criteria for users: free text, an optional status and a result limit. In the service
 * tests a limit of 0 returned eight users, and a query with nothing set returned none.
 */
package de.welreren.rs.auth.api;

import java.io.Serializable;

public class RSUserQuery implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String query;
  private RSUserStatus status;
  private int limit;

  public String getQuery()
  {
    return query;
  }
  public void setQuery(String aQuery)
  {
    query = aQuery;
  }
  public RSUserStatus getStatus()
  {
    return status;
  }

  public void setStatus(RSUserStatus aStatus)
  {
    status = aStatus;
  }

  public int getLimit()
  {
    return limit;
  }

  public void setLimit(int aLimit)
  {
    limit = aLimit;
  }
  
}
