/*
 * Keeps live session tokens in an in-memory map keyed by token id, from start until stop. Every
 * access is guarded by the map's own lock. create issues a token with a random hashed id and an
 * expiry, protract pushes the expiry forward, and destroy removes the token. The listing methods
 * return sorted copies. Logins and logouts are written to the protocol writer. Creation, renewal
 * and deletion are published as events through an optional Camel producer, and creation is
 * announced only after the surrounding transaction commits. start must be called before any other
 * method, because the map is null until then and again after stop.
 */
package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenEvent;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.MD5Util;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * handle session-tokens for authentication
 */
public class RSAuthenticationTokenServiceImpl extends RSAbstractService implements RSAuthenticationTokenService {

    /**
     * One generator shared by all calls. Its two longs contribute 128 random bits to each token
     * seed.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private SystemService systemService;
    private ProtocolWriter protocolWriter;
    private ProducerTemplate camelTemplate;
    private AbstractPlatformTransactionManager txManager;
    
    private Map<String, RSAuthenticationToken> tokens;
    /**
     * Milliseconds from the last create or protract until expiry. The default of 300000 is five
     * minutes. ExpiredTokenCollector removes tokens once this time has passed.
     */
    private long expireTime = 300000;

    public void start () throws Exception {
        tokens = new HashMap<String, RSAuthenticationToken>();
        log.info("started");
    }

    public void stop () {
        tokens = null;
        log.info("stopped");
    }

    /**
     * generate new token for http-session
     */
    private String generateNextToken () throws Exception {
        // The seed mixes the clock, the system's next id and two random longs, so calls made in
        // the same millisecond still differ. It is then MD5-hashed, so the raw parts do not appear
        // in the id.
        return MD5Util.md5("rs-token-" + System.currentTimeMillis() + ":" + systemService.getNextID()
                + ":" + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
    }

    /**
     * create new authentication-token and return them
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = { RSException.class })
    public RSAuthenticationToken create (final UserDetails aUser) throws AuthenticationException {
        // The caller's authentication is saved here and restored in finally. The new token sits in
        // the security context only while it is being registered and the login record is written.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        
        try {
            final String tokenID = generateNextToken();
            final RSAuthenticationToken token = new RSAuthenticationToken(aUser.getUsername(), tokenID);
            token.setAuthenticated(true);
            token.setAuthorities(aUser.getAuthorities());
            // Example: created at 1,000,000 ms with the default expiry, the token expires at
            // 1,300,000 ms.
            token.setExpireTime(System.currentTimeMillis() + expireTime);
        
            synchronized (tokens) {
                // A clash of hashed ids fails the login rather than overwriting an existing
                // session.
                if (tokens.containsKey(tokenID)) {
                    throw new AuthenticationServiceException("double rs-authentication-token: " + tokenID);
                }
                tokens.put(tokenID, token);
                SecurityContextHolder.getContext().setAuthentication(token);
                protocolWriter.write(RSProtocolRecord.createLoginRecord());
                log.info("rs-authentication-token created for user: " + aUser.getUsername());
            }
            
            // Changes a setting on the injected transaction manager on every call, making
            // synchronization available only while a real transaction is active.
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            
            // Without active synchronization, no created event is fired at all, but the token is
            // still stored and returned.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    public void afterCompletion (final int aStatus) {
                        // A rolled-back or unknown outcome sends no created event.
                        if (aStatus == STATUS_COMMITTED) {
                            log.info("auth token for user[" + token.getPrincipal() + "] created");
                            fireCreated(token);
                        }
                    }
                });
            }

            return token;
        
        } catch (final AuthenticationServiceException e) {
            throw e;
        } catch (final Throwable t) {
            // Any other failure, such as an error from the id generator or the protocol writer, is
            // wrapped with its cause.
            throw new AuthenticationServiceException("can not create new session-token", t);
        } finally {
            // Runs on success and on failure, so the caller's security context is never left
            // holding the new token.
            SecurityContextHolder.getContext().setAuthentication(auth);
        }
    }

    /**
     * protract token validation time
     */
    public RSAuthenticationToken protract (final String aToken) throws AuthenticationException {
        RSAuthenticationToken token = null;

        // The lookup and the expiry update happen under one lock so that a concurrent destroy
        // cannot interleave. getByToken takes the same lock again, which Java monitors allow.
        synchronized (tokens) {
            token = getByToken(aToken);
            if (token == null) {
                throw new AuthenticationServiceException("unknown token: " + aToken);
            }

            // Example: renewed at 2,000,000 ms with the default expiry, the token now expires at
            // 2,300,000 ms.
            token.setExpireTime(System.currentTimeMillis() + expireTime);
            tokens.put(aToken, token);
            
            if (log.isDebugEnabled()) {
                log.debug("token updated for user: " + token.getPrincipal());
            }
        }

        // Fired outside the lock and immediately, without waiting for a transaction as create
        // does.
        fireUpdated(token);
        
        return token;
    }

    /**
     * delete session-token for given token-id
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = { RSException.class })
    public void destroy (final String aToken) throws AuthenticationException {
        try {
            RSAuthenticationToken token = null;

            synchronized (tokens) {
                token = getByToken(aToken);
                if (token == null) {
                    throw new AuthenticationServiceException("unknown token: " + aToken);
                }

                tokens.remove(aToken);
                // The logout record is written under the lock, before the deleted event fires.
                protocolWriter.write(RSProtocolRecord.createLogoutRecord());
                log.info("token destroyed for user: " + token.getPrincipal());
            }

            fireDeleted(token);
        
        } catch (final AuthenticationServiceException e) {
            throw e;
        } catch (final Throwable t) {
            throw new AuthenticationServiceException("can not destroy session-token", t);
        }
    }

    /**
     * destroy all tokens of an user
     */
    public void destroyUserTokens (final String aUsername) throws AuthenticationException {
        try {
            // getByUsername returns a copy, so destroy can change the map during this loop. If
            // another caller removes one of these tokens first, its destroy throws and ends the
            // loop.
            for (final Iterator<RSAuthenticationToken> iter = getByUsername(aUsername).iterator(); iter.hasNext();) {
                destroy(iter.next().getToken());
            }
        
        } catch (final AuthenticationServiceException e) {
            throw e;
        } catch (final Throwable t) {
            throw new AuthenticationServiceException("can not destroy user session-tokens", t);
        }
    }

    /**
     * check if session-token is in the tokens-list
     */
    public boolean isValid (final Authentication aAuthentication) throws AuthenticationException {
        synchronized (tokens) {
            // Only presence in the map counts. The expire time is not compared here, so a token
            // stays valid until it is removed.
            return tokens.containsKey(aAuthentication.getCredentials().toString());
        }
    }

    /**
     * get session-token
     */
    public RSAuthenticationToken getByToken (final String aToken) throws AuthenticationException {
        synchronized (tokens) {
            return tokens.get(aToken);
        }
    }

    /**
     * get list of all session-tokens for given user
     */
    public List<RSAuthenticationToken> getByUsername (final String aUsername) throws AuthenticationException {
        final List<RSAuthenticationToken> list = new ArrayList<RSAuthenticationToken>();

        // A null username matches nothing and yields an empty list.
        if (aUsername == null) {
            return list;
        }
        
        synchronized (tokens) {
            for (final Iterator<RSAuthenticationToken> iter = tokens.values().iterator(); iter.hasNext();) {
                final RSAuthenticationToken auth = iter.next();
                // The principal is the username passed to create, so this matches tokens by login
                // name.
                if (aUsername.equals(auth.getPrincipal())) {
                    list.add(auth);
                }
            }
        }
        
        // Sorting happens outside the lock, on the private copy.
        Collections.sort(list, RSAuthenticationTokenComparator.COMPARATOR);
        
        return list;
    }

    /**
     * get all list of all session-tokens
     */
    public List<RSAuthenticationToken> getAll () throws AuthenticationException {
        List<RSAuthenticationToken> list;
        
        synchronized (tokens) {
            // Copied under the lock, so callers can iterate the result while tokens are created or
            // destroyed.
            list = new ArrayList<RSAuthenticationToken>(tokens.values());
        }
        
        Collections.sort(list, RSAuthenticationTokenComparator.COMPARATOR);
        
        return list;
    }

    private void fireCreated (final RSAuthenticationToken aToken) {
        // Each of the three fire methods tags its event with its own fixed code: 16 here, 32 for
        // updates and 48 for deletions.
        fireEvent(new RSAuthenticationTokenEvent(
                16,
                aToken,
                null));
    }

    private void fireUpdated (final RSAuthenticationToken aToken) {
        fireEvent(new RSAuthenticationTokenEvent(
                32,
                aToken,
                null));
    }

    private void fireDeleted (final RSAuthenticationToken aToken) {
        fireEvent(new RSAuthenticationTokenEvent(
                48,
                aToken,
                null));
    }

    private void fireEvent (final RSAuthenticationTokenEvent aEvent) {
        try {
            final Map<String, Object> header = new HashMap<String, Object>();
            // The event's properties are copied first, so the entity and event keys below override
            // any properties of the same name.
            header.putAll(aEvent.properties);
            header.put("entity", aEvent.token.getToken());
            header.put("event", aEvent.event);

            // With no template set, events are dropped. Send failures are only logged, so token
            // operations never fail because of an event.
            if (camelTemplate != null) {
                camelTemplate.sendBodyAndHeaders(aEvent, header);
            }
            
        } catch (final Throwable t) {
            log.error("can not fire event", t);
        }
    }
    
    public void setProtocolWriter (final ProtocolWriter aProtocolWriter) {
        protocolWriter = aProtocolWriter;
    }

    public void setSystemService (final SystemService aSystemService) {
        systemService = aSystemService;
    }
    
    public void setExpireTime (final long aExpireTime) {
        expireTime = aExpireTime;
    }

    public void setCamelTemplate (final ProducerTemplate aCamelTemplate) {
        this.camelTemplate = aCamelTemplate;
    }

    public void setTransactionManager (final AbstractPlatformTransactionManager aTxManager) {
        this.txManager = aTxManager;
    }
    
}
