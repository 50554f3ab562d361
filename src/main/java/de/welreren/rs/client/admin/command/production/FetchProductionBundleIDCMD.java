/*
 * Admin command that reads a destination directory and a bundle id from the argument map. It hands
 * both to adminClient.fetchProductionBundleByID, in that order.
 */
package de.welreren.rs.client.admin.command.production;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class FetchProductionBundleIDCMD extends AdminClientCMD
{
  private static final String DESTINATION_DIR_KEY = "destination-dir";
  private static final String BUNDLE_ID_KEY = "bundle-id";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    adminClient.fetchProductionBundleByID(aArguments.get(DESTINATION_DIR_KEY), aArguments.get(BUNDLE_ID_KEY));
  }

  @Override
  public String getCommand()
  {
    return "fetchProductionBundleID";
  }

  @Override
  public String getDescription()
  {
    return "fetch a production bundle by id";
  }

  @Override
  public String[] getArgumentKeys()
  {
    // Holds the same keys that doProcessCMD looks up, so renaming a constant changes both places.
    return new String[] { DESTINATION_DIR_KEY, BUNDLE_ID_KEY };
  }

}
