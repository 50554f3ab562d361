/*
 * Admin command that passes an email and a new password from the argument map to
 * adminClient.resetPassword; unlike changePassword, it takes no old password.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ResetPasswordCMD extends AdminClientCMD
{
  private static final String EMAIL_KEY = "email";
  private static final String NEWPASSWORD_KEY = "newpassword";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.resetPassword(aArguments.get(EMAIL_KEY), aArguments.get(NEWPASSWORD_KEY));
  }

  @Override
  public String getCommand()
  {
    return "resetPassword";
  }

  @Override
  public String getDescription()
  {
    return "reset Password";
  }

  @Override
  public String[] getArgumentKeys()
  {
    // The names and order here must match the constants read in doProcessCMD.
    return new String[]{EMAIL_KEY, NEWPASSWORD_KEY};
  }
}
