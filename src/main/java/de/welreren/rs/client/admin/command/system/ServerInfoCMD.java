/*
 * Admin command without arguments that calls adminClient.getServerInfo and leaves the argument map
 * unread.
 */
package de.welreren.rs.client.admin.command.system;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ServerInfoCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // Any value this call returns is dropped, since doProcessCMD is void.
    adminClient.getServerInfo();
  }

  @Override
  public String getCommand()
  {
    return "serverInfo";
  }

  @Override
  public String getDescription()
  {
    return "get server info";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{};
  }
}
