/*
 * Stand-in for the OMS server (see OMSServerStandIn): part of its in-memory services.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * Logs in the users of the settings ({@code oms.server.user.<name>=<password>}) and hands out
 * session tokens.
 */
public class StandInAuthenticationService implements AuthenticationService {
    private final Properties settings;
    private final AtomicLong sessions = new AtomicLong();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public StandInAuthenticationService(Properties aSettings) {
        settings = aSettings;
    }

    public SessionTokenAuthentication authenticate(UsernamePasswordAuthenticationToken aToken) throws AuthenticationException {
        String user = String.valueOf(aToken.getPrincipal());
        String password = settings.getProperty("oms.server.user." + user);
        if (password == null || !password.equals(String.valueOf(aToken.getCredentials()))) {
            throw new BadCredentialsException("bad credentials for user[" + user + "]");
        }
        SessionTokenAuthentication session = new SessionTokenAuthentication(sessions.incrementAndGet(), UUID.randomUUID().toString());
        session.setPrincipal(user);
        tokens.put(session.getToken(), user);
        return session;
    }

    public void unauthenticate(SessionTokenAuthentication aAuthentication) throws AuthenticationException {
        tokens.remove(aAuthentication.getToken());
    }

    public boolean isValid(String aToken) {
        return aToken != null && tokens.containsKey(aToken);
    }
}
