/*
 * Admin command without arguments that calls adminClient.scheduleDBBackup; it does not read the
 * argument map.
 */
package de.welreren.rs.client.admin.command.system;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ScheduleDBBackupCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.scheduleDBBackup();
  }

  @Override
  public String getCommand()
  {
    return "scheduleDBBackup";
  }

  @Override
  public String getDescription()
  {
    return "schedule DB backup";
  }

  @Override
  public String[] getArgumentKeys()
  {
    // An empty array, not null, so code that iterates the keys sees zero entries.
    return new String[]{};
  }
}
