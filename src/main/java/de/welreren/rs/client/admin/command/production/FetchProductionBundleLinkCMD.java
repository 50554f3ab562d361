/*
 * Admin command that forwards a destination directory and a link name from the argument map to
 * adminClient.fetchProductionBundleByLinkName.
 */
package de.welreren.rs.client.admin.command.production;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class FetchProductionBundleLinkCMD extends AdminClientCMD
{
  private static final String DESTINATION_DIR_KEY = "destination-dir";
  private static final String NAME_KEY = "name";

  @Override
  protected void doProcessCMD(Map<String, String> aArguments) throws Exception
  {
    // The directory goes first and the name second; a key absent from the map is passed on as
    // null.
    adminClient.fetchProductionBundleByLinkName(aArguments.get(DESTINATION_DIR_KEY), aArguments.get(NAME_KEY));
  }

  @Override
  public String getCommand()
  {
    return "fetchProductionBundleLink";
  }

  @Override
  public String getDescription()
  {
    return "fetch a production bundle by a external link";
  }

  @Override
  public String[] getArgumentKeys()
  {
    return new String[] { DESTINATION_DIR_KEY, NAME_KEY };
  }

}
