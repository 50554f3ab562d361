/*
 * Admin command without arguments that calls adminClient.listUsers and ignores the argument map.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListUsersCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // Takes no arguments, unlike listWorkspaceUsers, which needs a workspace name.
    adminClient.listUsers();
  }

  @Override
  public String getCommand()
  {
    return "listUsers";
  }

  @Override
  public String getDescription()
  {
    return "list Users";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{};
  }
}
