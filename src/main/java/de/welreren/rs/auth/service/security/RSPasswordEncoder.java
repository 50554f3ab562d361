/*
 * PasswordEncoder adapter that delegates hashing to UserPasswordService. A password is validated
 * by hashing the raw input and checking it against the stored hash for exact string equality. The
 * salt argument is accepted but not passed on. Failures other than DataAccessException are wrapped
 * into DataAccessResourceFailureException, keeping only the message.
 */
package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.service.user.UserPasswordService;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.security.authentication.encoding.PasswordEncoder;

public class RSPasswordEncoder implements PasswordEncoder {

    private UserPasswordService userPasswordService;

    public String encodePassword (final String aRawPass, final Object aSalt) throws DataAccessException {
        try {
            return userPasswordService.hashPassword(aRawPass);
            
        } catch (final DataAccessException e) {
            throw e;
        } catch (final Throwable t) {
            throw new DataAccessResourceFailureException("can not build password hash: " + t.getMessage());
        }
    }

    public boolean isPasswordValid (final String aEncPass, final String aRawPass, final Object aSalt) throws DataAccessException {
       try {
           // A user without a stored hash never validates, and no hashing is attempted.
           if (aEncPass == null) {
               return false;
           }
           
           // The comparison is exact and case-sensitive, so the hash service must produce the same
           // string format that was stored.
           return aEncPass.equals(encodePassword(aRawPass, aSalt));
           
       } catch (final DataAccessException e) {
           throw e;
       } catch (final Throwable t) {
           throw new DataAccessResourceFailureException("can not validate password: " + t.getMessage());
       }
    }

    public void setUserPasswordService (final UserPasswordService aUserPasswordService) {
        userPasswordService = aUserPasswordService;
    }

}
