/*
 * Test data entry stored as RSProperties; name and description live under the keys "name" and
 * "description" and are read and written through the inherited getProperty and setProperty.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSProperties;

/**
 * Testdaten zu {@link RSTXForm}
 */
public class RSTestData extends RSProperties
{
  private static final long serialVersionUID = 1;

  public static final String NAME = "name";

  public static final String DESCRIPTION = "description";

  public RSTestData ()
  {
    super ();
  }

  public String getName ()
  {
    return getProperty (NAME);
  }

  public void setName (String aName)
  {
    setProperty (NAME, aName);
  }

  public String getDescription ()
  {
    return getProperty (DESCRIPTION);
  }

  public void setDescription (String aDescription)
  {
    setProperty (DESCRIPTION, aDescription);
  }
}
