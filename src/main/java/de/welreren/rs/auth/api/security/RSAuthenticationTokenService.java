package de.welreren.rs.auth.api.security;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Persistence of issued authentication tokens, keyed by token string and by username. Lookup and
 * protract reject unknown, malformed or expired strings with AuthenticationException; destroy
 * lists only unknown or malformed ones. getByToken documents both a null result and an exception
 * for an unknown token, so callers handle both. protract returns the token with its new expire
 * time. List queries never return null.
 */
public interface RSAuthenticationTokenService
{

  /**
   * Creates the authentication token for the given user details
   * @param aUser the user
   * @return the created token
   * @throws AuthenticationException if creation fails
   */
  public RSAuthenticationToken create(UserDetails aUser) throws AuthenticationException;

  /**
   * Returns the authentication token by the given token string
   * @param token the token string
   * @return the matching token or null if token was not found
   * @throws AuthenticationException if token was not found, has invalid structure or has been expired
   */
  public RSAuthenticationToken getByToken(String token) throws AuthenticationException;

  /**
   * Protracts (i.e. updated expire time) of the token extracted from the given token string
   * @param token the token string
   * @throws AuthenticationException if token was not found, has invalid structure or has been expired
   */
  public RSAuthenticationToken protract(String token) throws AuthenticationException;

  /**
   * Removes the token specified by the token string
   * @param token the token string
   * @throws AuthenticationException if token was not found or has invalid structure
   */
  public void destroy(String token) throws AuthenticationException;

  /**
   * Removes all tokens by the given username
   * @param username the username
   * @throws AuthenticationException if deletion fails
   */
  public void destroyUserTokens(String username) throws AuthenticationException;

  /**
   * Returns all authentication token by the given username
   * @param aUsername the username
   * @return the matching token, never null
   * @throws AuthenticationException if query fails
   */
  public List<RSAuthenticationToken> getByUsername(String aUsername) throws AuthenticationException;

  /**
   * Returns all authentication tokens
   * @return the list of all authentication tokens, never null
   * @throws AuthenticationException if query fails
   */
  public List<RSAuthenticationToken>  getAll() throws AuthenticationException;
  
  /**
   * Checks whether the given authentication token is valid
   * @param aAuth the authentication object
   * @return true if valid
   * @throws AuthenticationException if token has invalid structure
   */
  public boolean isValid(Authentication aAuth) throws AuthenticationException;
  
}
