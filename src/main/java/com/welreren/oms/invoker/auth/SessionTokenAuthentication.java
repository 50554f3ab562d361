/*
 * Spring Security Authentication that carries a session id and a token fixed at construction, with
 * the principal and authorities filled in afterwards through setters. The token is returned both
 * as the credentials and as the name.
 */
package com.welreren.oms.invoker.auth;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class SessionTokenAuthentication implements Authentication
{
    /**
     * Header name under which the token is carried in HTTP requests.
     */
    public static final String HTTP_REQUEST_HEADER_NAME = "OMSSecurityToken";

    private static final long serialVersionUID = 1L;

    private String m_Token;
    private long m_SessionId;
    private String m_Principal;

    private Collection<GrantedAuthority> authorities;

    public SessionTokenAuthentication(final long aSessionId, final String aToken)
    {
        m_SessionId = aSessionId;
        m_Token = aToken;
    }

    public Object getCredentials()
    {
        return m_Token;
    }

    public void setPrincipal(final String aPrincipal)
    {
        m_Principal = aPrincipal;
    }

    public Object getPrincipal()
    {
        return m_Principal;
    }

    public Collection<GrantedAuthority> getAuthorities()
    {
        return authorities;
    }

    public Object getDetails()
    {
        return null;
    }

    /**
     * Reports authenticated whatever has been passed to setAuthenticated.
     */
    public boolean isAuthenticated()
    {
        return true;
    }

    public void setAuthenticated(boolean aIsAuthenticated) throws IllegalArgumentException
    {
    }

    /**
     * Returns the token, not the principal, so anything keyed on the name sees the token.
     */
    public String getName()
    {
        return m_Token;
    }

    public void setAuthorities(final Collection<GrantedAuthority> aAuthorities)
    {
        authorities = aAuthorities;
    }

    public String getToken()
    {
        return m_Token;
    }

    public long getSessionId()
    {
        return m_SessionId;
    }
}
