package de.welreren.rs.auth.api.security;

import de.welreren.rs.auth.api.RSUser;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * Entry point for token-based login: a username/password authentication yields an
 * RSAuthenticationToken whose token string is then used for lookup, extension and invalidation.
 * Every method reports invalid authentication by throwing AuthenticationException rather than by a
 * return value.
 */
public interface AuthenticationService
{

  /**
   * Authenticates the user and returns the generated authentication token
   * @param aAuthentication the authentication to use
   * @return the token
   * @throws AuthenticationException if authentication is invalid
   */
  public RSAuthenticationToken authenticate(UsernamePasswordAuthenticationToken aAuthentication) throws AuthenticationException;

  /**
   * Authenticates by token
   * @param token the token
   * @return the new authentication token
   * @throws AuthenticationException if authentication is invalid
   */
  public RSAuthenticationToken authenticateByToken(String token) throws AuthenticationException;

  /**
   * Returns the user for the given token
   * @param token the token
   * @return the user
   * @throws AuthenticationException if authentication is invalid
   */
  public RSUser getUserByToken(String token) throws AuthenticationException;

  /**
   * Invalidates the given authentication token
   * @param aToken the token
   * @throws AuthenticationException if authentication is invalid
   */
  public void unauthenticate(String aToken) throws AuthenticationException;

  /**
   * Extends the given authentication token 
   * @param aToken the token
   * @throws AuthenticationException if authentication is invalid
   */
  public void protract(String aToken) throws AuthenticationException;
  
  /**
   * Returns the list of all valid tokens
   * @return the list, never null
   * @throws AuthenticationException if authentication is invalid
   */
  public List<RSAuthenticationToken> getAll() throws AuthenticationException;
  
}
