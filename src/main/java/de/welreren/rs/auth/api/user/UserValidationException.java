/*
 * Groups the individual RSException errors found while validating one user, identified by its ID.
 */
package de.welreren.rs.auth.api.user;

import de.welreren.rs.core.api.RSException;

import java.util.HashSet;
import java.util.Set;

public class UserValidationException extends RSException
{

  private static final long serialVersionUID = 1L;
  private Set<RSException> errors;

  public UserValidationException(String aID, Set<RSException> aErrors)
  {
    super("invalid user[{{id}}]");
    setCode("rs.user.validation");
    add("id", aID);
    errors = aErrors;
  }

  public Set<RSException> getErrors()
  {
    // A null set from the constructor becomes an empty HashSet that later calls return, so callers
    // can add errors to it.
    if (errors == null)
      errors = new HashSet<RSException>();
    return errors;
  }
  
}
