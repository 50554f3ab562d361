/*
 * Admin command without arguments that calls adminClient.scheduleGC and ignores the argument map.
 */
package de.welreren.rs.client.admin.command.system;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ScheduleGCCMD extends AdminClientCMD
{
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.scheduleGC();
  }

  @Override
  public String getCommand()
  {
    return "scheduleGC";
  }

  @Override
  public String getDescription()
  {
    return "schedule garbage collector";
  }

  @Override
  public String[] getArgumentKeys()
  {
    // Returns an empty array rather than null, so no argument key is expected for this command.
    return new String[]{};
  }
}
