/*
 * Admin command with no arguments that calls adminClient.getClientVersion; it ignores the argument
 * map and does not return the call's result.
 */
package de.welreren.rs.client.admin.command.system;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ClientVersionCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.getClientVersion();
  }

  @Override
  public String getCommand()
  {
    return "clientVersion";
  }

  @Override
  public String getDescription()
  {
    return "get client version";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{};
  }
}
