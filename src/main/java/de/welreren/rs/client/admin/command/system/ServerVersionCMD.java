/*
 * Admin command without arguments that calls adminClient.getServerVersion; it does not use the
 * argument map.
 */
package de.welreren.rs.client.admin.command.system;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ServerVersionCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // doProcessCMD is void, so whatever this call returns is not passed back to the caller.
    adminClient.getServerVersion();
  }

  @Override
  public String getCommand()
  {
    return "serverVersion";
  }

  @Override
  public String getDescription()
  {
    return "get server version";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{};
  }
}
