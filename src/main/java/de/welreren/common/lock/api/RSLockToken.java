/*
 * A lock entry built on RSEntity. Besides the inherited ID and bookkeeping fields, it holds the
 * locked resource, an expiry time, an optional group and free properties. The DAO writes and reads
 * these fields one by one.
 */
package de.welreren.common.lock.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;

import java.util.Date;

public class RSLockToken extends RSEntity
{
  private static final long serialVersionUID = 1L;

  /* the resource identifier */
  private String resourceID;
  /* the time when the lock expires */
  private Date expires;
  /* optional grouping identifier */
  private String group;
  /* connected properties - can be modified by the caller */
  private RSProperties properties;

  public RSProperties getProperties()
  {
    // Created lazily, so getProperties never returns null and callers can add entries at once.
    if( properties == null )
      properties = new RSProperties();
    return properties;
  }
  public void setProperties( RSProperties aProperties )
  {
    properties = aProperties;
  }
  public String getGroup()
  {
    return group;
  }
  public void setGroup( String aGroup )
  {
    group = aGroup;
  }

  public String getResourceID()
  {
    return resourceID;
  }

  public void setResourceID( String aResourceID )
  {
    resourceID = aResourceID;
  }

  public Date getExpires()
  {
    return expires;
  }

  public void setExpires( Date aExpires )
  {
    expires = aExpires;
  }

  @Override
  public String toString()
  {
    // For ID "a1", group "g" and resource "r" this gives "a1[g]:r"; a null group prints as "null".
    return "" + getID() + "[" + group + "]" + ":" + resourceID;
  }
}
