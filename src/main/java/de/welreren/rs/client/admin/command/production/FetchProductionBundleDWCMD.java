/*
 * Admin command that passes a destination directory and a contract value from the argument map to
 * adminClient.fetchProductionBundleByDocxworldContract. getArgumentKeys lists the same two keys
 * that doProcessCMD reads.
 */
package de.welreren.rs.client.admin.command.production;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class FetchProductionBundleDWCMD extends AdminClientCMD
{
  private static final String DESTINATION_DIR_KEY = "destination-dir";
  private static final String CONTRACT_KEY = "contract";
  
  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // A key missing from the map yields null for that argument, because Map.get returns null for
    // absent keys.
    adminClient.fetchProductionBundleByDocxworldContract(aArguments.get(DESTINATION_DIR_KEY), aArguments.get(CONTRACT_KEY));
  }

  @Override
  public String getCommand()
  {
    return "fetchProductionBundleDW";
  }

  @Override
  public String getDescription()
  {
    return "fetch a production bundle by docxworld contract";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[]{DESTINATION_DIR_KEY, CONTRACT_KEY};
  }

}
