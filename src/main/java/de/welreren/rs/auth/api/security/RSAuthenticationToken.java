/*
 * Represents a signed-in session as a Spring Security Authentication. The same principal string
 * serves as both its name and its principal, and the token string serves as its credentials. It
 * always reports itself authenticated and ignores any attempt to change that, so the flag says
 * nothing about expiry. A single shared SYSTEM instance stands in for work done outside a user
 * context.
 */
package de.welreren.rs.auth.api.security;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class RSAuthenticationToken implements Authentication
{

  private static final long serialVersionUID = 1L;
  /**
   * One instance is shared by every caller of getSystemAuthenticationToken, so calling a setter on
   * it changes it for all of them.
   */
  private static RSAuthenticationToken SYSTEM = new RSAuthenticationToken("SYSTEM", "SYSTEM");

  private String principal;
  private String token;
  /**
   * Stays 0 until setExpireTime is called; the unit is whatever the caller of setExpireTime uses.
   */
  private long expireTime;
  private Collection<GrantedAuthority> authorities;

  public RSAuthenticationToken(String aPrincipal, String aToken)
  {
    principal = aPrincipal;
    token = aToken;
  }

  @Override
  public String getName()
  {
    return principal;
  }

  @Override
  public Collection<GrantedAuthority> getAuthorities()
  {
    // A null collection, from construction or from setAuthorities(null), is replaced by an empty
    // list so callers can iterate without a null check.
    if (authorities == null)
      authorities = Collections.<GrantedAuthority>emptyList();
    return authorities;
  }
  
  public void setAuthorities(Collection<GrantedAuthority> aAuthorities)
  {
    authorities = aAuthorities;
  }

  @Override
  public Object getCredentials()
  {
    return token;
  }

  @Override
  public Object getDetails()
  {
    return null;
  }

  @Override
  public Object getPrincipal()
  {
    return principal;
  }

  @Override
  public boolean isAuthenticated()
  {
    return true;
  }

  @Override
  public void setAuthenticated(boolean aIsAuthenticated) throws IllegalArgumentException
  {
    // ignore
  }

  public void setExpireTime(long aTime)
  {
    expireTime = aTime;
  }

  public long getExpireTime()
  {
    return expireTime;
  }
  
  public String getToken()
  {
    return token;
  }

  public void setToken(String aToken)
  {
    token = aToken;
  }

  public void setPrincipal(String aPrincipal)
  {
    principal = aPrincipal;
  }
  
  /**
   * Returns the static system authentication token<br>
   * The system token is a placeholder for token that are not in the usual context, e.g. all jobs/tasks that run in a
   * system context
   * @return the system token
   */
  public static RSAuthenticationToken getSystemAuthenticationToken()
  {
    return SYSTEM;
  }

}
