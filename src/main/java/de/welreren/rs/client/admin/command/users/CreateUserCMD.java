/*
 * Admin command that creates a new user by passing an email, password, first name and last name
 * from the argument map to adminClient.createUser.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class CreateUserCMD extends AdminClientCMD
{
  private static final String EMAIL_KEY = "email";
  private static final String PASSWORD_KEY = "password";
  private static final String FIRSTNAME_KEY = "firstname";
  private static final String LASTNAME_KEY = "lastname";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // All four values are Strings, so only their position keeps them aligned with createUser's
    // parameters; a missing key arrives as null.
    adminClient.createUser(aArguments.get(EMAIL_KEY), aArguments.get(PASSWORD_KEY), aArguments.get(FIRSTNAME_KEY), aArguments.get(LASTNAME_KEY));
  }

  @Override
  public String getCommand()
  {
    return "createUser";
  }

  @Override
  public String getDescription()
  {
    return "create User";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{EMAIL_KEY, PASSWORD_KEY, FIRSTNAME_KEY, LASTNAME_KEY};
  }
}
