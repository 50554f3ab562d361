/*
 * Sweeps the token store once per run. It takes a snapshot of all tokens, destroys each one whose
 * expire time lies before the moment the run started, and logs instead of throwing. An exception
 * therefore never escapes to whatever thread or executor calls run.
 */
package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;
import de.welreren.rs.core.service.RSAbstractService;

import java.util.Iterator;

import org.springframework.security.core.AuthenticationException;

/**
 * collect all expired tokens
 */
public class ExpiredTokenCollector extends RSAbstractService implements Runnable {

    private RSAuthenticationTokenService rsAuthenticationTokenService;

    public void run () {
        try {
            // One timestamp serves the whole sweep. A token expiring at exactly this millisecond
            // is not less than it, so it is kept until a later run.
            final long currentTime = System.currentTimeMillis();
            for (final Iterator<RSAuthenticationToken> iter = rsAuthenticationTokenService.getAll().iterator(); iter.hasNext();) {
                final RSAuthenticationToken act = iter.next();

                if (act.getExpireTime() < currentTime) {
                    log.info("token expired for user: " + act.getPrincipal());
                    try {
                        // destroy looks the token up by its credentials, the same key isValid
                        // checks. If a logout removed the token in the meantime, only a warning is
                        // logged and the loop continues.
                        rsAuthenticationTokenService.destroy(act.getCredentials().toString());
                    } catch (final AuthenticationException e) {
                        log.warn("can not destroy expired token of user: " + act.getPrincipal() + ", reason: " + e.getMessage());
                    }
                }
            }
            
        } catch (final Throwable t) {
            // Failures outside a single destroy, such as getAll throwing, end this sweep early.
            log.error("can not collect expired tokens", t);
        }
    }

    public void setRsAuthenticationTokenService (final RSAuthenticationTokenService aRsAuthenticationTokenService) {
        rsAuthenticationTokenService = aRsAuthenticationTokenService;
    }

}
