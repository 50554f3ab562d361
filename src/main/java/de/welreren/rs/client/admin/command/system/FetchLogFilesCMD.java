/*
 * Admin command that reads one destination file path from the argument map and passes it to
 * adminClient.fetchLogFiles.
 */
package de.welreren.rs.client.admin.command.system;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class FetchLogFilesCMD extends AdminClientCMD
{
  /**
   * The only key, read by doProcessCMD and listed by getArgumentKeys; it names a file, not a
   * directory.
   */
  private static final String DESTINATION_FILE_KEY = "destination-file";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.fetchLogFiles(aArguments.get(DESTINATION_FILE_KEY));
  }

  @Override
  public String getCommand()
  {
    return "fetchLogFiles";
  }

  @Override
  public String getDescription()
  {
    return "fetch server log-files";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[] { DESTINATION_FILE_KEY };
  }

}
