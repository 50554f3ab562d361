/*
 * Admin command that takes an email, the old password and a new password from the argument map. It
 * passes them to adminClient.changePassword in that order.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ChangePasswordCMD extends AdminClientCMD
{
  private static final String EMAIL_KEY = "email";
  private static final String OLDPASSWORD_KEY = "oldpassword";
  private static final String NEWPASSWORD_KEY = "newpassword";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // Parameter order matters: swapping the old and new password keys here would still compile but
    // would invert the change.
    adminClient.changePassword(aArguments.get(EMAIL_KEY), aArguments.get(OLDPASSWORD_KEY), aArguments.get(NEWPASSWORD_KEY));
  }

  @Override
  public String getCommand()
  {
    return "changePassword";
  }

  @Override
  public String getDescription()
  {
    return "change Password";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{EMAIL_KEY, OLDPASSWORD_KEY, NEWPASSWORD_KEY};
  }
}
