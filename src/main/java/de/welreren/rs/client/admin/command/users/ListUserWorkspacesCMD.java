/*
 * Admin command that reads a user email from the argument map and passes it to
 * adminClient.listUserWorkspaces.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListUserWorkspacesCMD extends AdminClientCMD
{
  /**
   * The key is "user-email", not "email" as in the other user commands, so arguments must use this
   * spelling.
   */
  private static final String USER_EMAIL_KEY = "user-email";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.listUserWorkspaces(aArguments.get(USER_EMAIL_KEY));
  }

  @Override
  public String getCommand()
  {
    return "listUserWorkspaces";
  }

  @Override
  public String getDescription()
  {
    return "list workspaces for a user";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[] { USER_EMAIL_KEY };
  }

}
