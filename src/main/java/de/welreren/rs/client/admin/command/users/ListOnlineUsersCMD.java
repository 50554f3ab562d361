/*
 * Admin command without arguments that calls adminClient.listOnlineUsers; it never reads the
 * argument map.
 */
package de.welreren.rs.client.admin.command.users;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListOnlineUsersCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.listOnlineUsers();
  }

  @Override
  public String getCommand()
  {
    return "listOnlineUsers";
  }

  @Override
  public String getDescription()
  {
    return "list currently online Users";
  }

  @Override
  public String[] getArgumentKeys()
  {
    // An empty array rather than null, matching doProcessCMD reading no keys from the map.
    return new String[]{};
  }
}
