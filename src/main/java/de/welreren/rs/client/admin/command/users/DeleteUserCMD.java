/*
 * Admin command that reads one email value from the argument map and passes it to
 * adminClient.deleteUser.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class DeleteUserCMD extends AdminClientCMD
{
  private static final String EMAIL_KEY = "email";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // A missing email key is forwarded as null rather than rejected here.
    adminClient.deleteUser(aArguments.get(EMAIL_KEY));
  }

  @Override
  public String getCommand()
  {
    return "deleteUser";
  }

  @Override
  public String getDescription()
  {
    return "delete User";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{EMAIL_KEY};
  }
}
