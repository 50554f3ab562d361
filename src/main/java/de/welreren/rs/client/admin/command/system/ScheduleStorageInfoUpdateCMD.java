/*
 * Admin command without arguments that triggers adminClient.scheduleStorageInfoUpdate; it never
 * consults the argument map passed in.
 */
package de.welreren.rs.client.admin.command.system;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ScheduleStorageInfoUpdateCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.scheduleStorageInfoUpdate();
  }

  @Override
  public String getCommand()
  {
    return "scheduleStorageInfoUpdate";
  }

  @Override
  public String getDescription()
  {
    return "schedule info update of storage";
  }

  @Override
  public String[] getArgumentKeys()
  {
    // Having zero keys here matches doProcessCMD reading nothing from the map.
    return new String[]{};
  }

}
