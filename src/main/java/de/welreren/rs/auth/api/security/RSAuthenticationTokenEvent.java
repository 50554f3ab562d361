/*
 * Carries one change to an authentication token: an event code (CREATED, UPDATED or DELETED), the
 * token itself, and a string property map that is never null, because a null map is swapped for a
 * shared empty one.
 */
package de.welreren.rs.auth.api.security;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class RSAuthenticationTokenEvent implements Serializable
{

  private static final long serialVersionUID = 1L;
  private static final Map<String, String> EMPTY_PROPERTIES = Collections.<String, String>emptyMap();
  public static final int CREATED = 16;
  public static final int UPDATED = 32;
  public static final int DELETED = 48;
  public final int event;
  public final RSAuthenticationToken token;
  public final Map<String, String> properties;

  public RSAuthenticationTokenEvent(int aEvent, RSAuthenticationToken aToken, Map<String, String> aProperties)
  {
    event = aEvent;
    token = aToken;
    properties = aProperties != null ? aProperties : EMPTY_PROPERTIES;
  }

  public boolean match(String aKey, String aValue)
  {
    // A null value matches a missing key or a key mapped to null; e.g. with properties {a=x}, both
    // match("a","x") and match("b",null) return true.
    return aValue == null ? properties.get(aKey) == null : aValue.equals(properties.get(aKey));
  }

}
