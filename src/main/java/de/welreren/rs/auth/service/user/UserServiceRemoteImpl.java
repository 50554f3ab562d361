/*
 * Exposes a narrow, remote-facing view of the user service. Each call reads the Spring Security
 * context, delegates to the wrapped UserService and wraps the result in RSEntityRemote.
 * changePassword and getByEmail first require an RSAuthenticationToken holding ROLE_RS_USER.
 * getByAuthentication needs only such a token and looks up the user whose email is the token's
 * name.
 */
package de.welreren.rs.auth.service.user;

import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.auth.api.user.UserServiceRemote;
import de.welreren.rs.auth.api.user.UserUnknownException;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * implementation {@link UserServiceRemote}
 */
public class UserServiceRemoteImpl extends RSAbstractService implements UserServiceRemote {

	/** inner service */
	private UserService userService;

	/* ============================================================ */

	private void checkSecurityContext() throws RSException {
		// A missing authentication or any other token type is denied. Otherwise access is granted
		// only if some authority string equals ROLE_RS_USER exactly, and every failure uses the
		// same message.
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth == null || !(auth instanceof RSAuthenticationToken)) {
			throw new RSAccessDeniedException("access denied");
		}
		for (GrantedAuthority next: auth.getAuthorities()) {
			if (next.getAuthority().equals("ROLE_RS_USER")) {
				return;
			}
		}
		throw new RSAccessDeniedException("access denied");
	}

	/* ============================================================ */

	@Override
	public RSEntityRemote<RSUser> changePassword(String aEmail, String aOldPassword, String aNewPassword)
				throws RSException {
		checkSecurityContext();
		// the interface takes the e-mail, the user service the user's ID
		RSUser user = userService.getByEmail(aEmail);
		if (user == null) {
			// An unknown email is reported here as UserUnknownException by email, rather than
			// passing a null ID on.
			throw UserUnknownException.byEmail(aEmail);
		}
		user = userService.changePassword(user.getID(), aOldPassword, aNewPassword);
		return RSEntityRemote.create(user);
	}

	@Override
	public RSEntityRemote<RSUser> getByEmail(String aEmail) throws RSException {
		checkSecurityContext();
		RSUser user = userService.getByEmail(aEmail);
		// An unknown email yields null rather than an exception.
		return (user != null) ? RSEntityRemote.create(user) : null;
	}

	@Override
	public RSEntityRemote<RSUser> getByAuthentication() throws RSException {
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// There is no role check: any RSAuthenticationToken is enough, and its name is used as the
		// email. Null is returned when the context holds no such token or no user has that email.
		if (authentication != null && authentication instanceof RSAuthenticationToken) {
			final RSAuthenticationToken auth = (RSAuthenticationToken) authentication;
			RSUser user = userService.getByEmail(auth.getName());
			if (user != null) {
				RSEntityRemote<RSUser> result = RSEntityRemote.create(user);
				// The result carries the token itself and its authority strings, in the order the
				// token yields them.
				result.add("authentication", auth);

				List<String> authorities = new ArrayList<String>();
				for (GrantedAuthority next: auth.getAuthorities()) {
					authorities.add(next.getAuthority());
				}
				result.add("authorities", authorities);
				return result;
			}
		}
		return null;
	}

	/* ============================================================ */

	public void setUserService(UserService aUserService) {
		userService = aUserService;
	}

}
