/*
 * Admin command that reads a destination directory and a txform revision id from the argument map.
 * It passes them, in that order, to adminClient.fetchTXData.
 */
package de.welreren.rs.client.admin.command.txform;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class FetchTXDataCMD extends AdminClientCMD
{
  private static final String DESTINATION_DIR_KEY = "destination-dir";
  private static final String TXFORM_REVISION_ID_KEY = "txform-revision-id";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.fetchTXData(aArguments.get(DESTINATION_DIR_KEY), aArguments.get(TXFORM_REVISION_ID_KEY));
  }

  @Override
  public String getCommand()
  {
    return "fetchTXData";
  }

  @Override
  public String getDescription()
  {
    return "fetch a txform data package";
  }

  @Override
  public String[] getArgumentKeys()
  {
    // Lists exactly the two keys that doProcessCMD reads; a missing key reaches fetchTXData as
    // null.
    return new String[] { DESTINATION_DIR_KEY, TXFORM_REVISION_ID_KEY };
  }

}
