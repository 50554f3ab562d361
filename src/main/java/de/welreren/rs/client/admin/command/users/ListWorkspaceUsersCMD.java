/*
 * Admin command that reads a workspace name from the argument map and passes it to
 * adminClient.listWorkspaceUsers.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListWorkspaceUsersCMD extends AdminClientCMD
{
  /**
   * The only key, read by doProcessCMD and listed by getArgumentKeys; a missing value is passed on
   * as null.
   */
  private static final String WORKSPACE_NAME_KEY = "workspace-name";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.listWorkspaceUsers(aArguments.get(WORKSPACE_NAME_KEY));
  }

  @Override
  public String getCommand()
  {
    return "listWorkspaceUsers";
  }

  @Override
  public String getDescription()
  {
    return "list users for a workspace";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[] { WORKSPACE_NAME_KEY };
  }

}
