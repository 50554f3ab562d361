/*
 * Describes one TXForm page: name, description, width, height, background image locator, string
 * properties and a list of layout-area extension points. Fluent methods return the page itself so
 * values can be chained, and the list and map getters create empty collections on first read. The
 * static migrateLengthFields rewrites the page's width and height, and the width and height of
 * each extension point's content, in place. It trims each value and cuts off any trailing
 * non-digit unit.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.workspace.api.extensionpoint.LayoutAreaExtensionPointContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TXForm Seite
 * 
 */
public class RSTXFormPage implements Serializable
{
  public static final long serialVersionUID = 1;
  
  private String name;

  private String description;

  private List<RSExtensionPoint<LayoutAreaExtensionPointContent>> extensionPoints;

  private String width;

  private String height;

  private String bgImageLocator;
  
  private Map<String, String> properties;
  
  public RSTXFormPage name (String aName)
  {
    setName (aName);
    return this;
  }
  
  public String getName ()
  {
    return this.name;
  }

  public void setName (String aName)
  {
    this.name = aName;
  }
  
  public RSTXFormPage description (String aDescription)
  {
    setDescription (aDescription);
    return this;
  }  

  public String getDescription ()
  {
    return this.description;
  }

  public void setDescription (String aDescription)
  {
    this.description = aDescription;
  }

  public List<RSExtensionPoint<LayoutAreaExtensionPointContent>> getExtensionPoints ()
  {
    if (this.extensionPoints == null)
    {
      this.extensionPoints = new ArrayList<RSExtensionPoint<LayoutAreaExtensionPointContent>> ();
    }
    return this.extensionPoints;
  }

  public void setExtensionPoints (List<RSExtensionPoint<LayoutAreaExtensionPointContent>> aExtensionPoints)
  {
    this.extensionPoints = aExtensionPoints;
  }
  
  /**
   * Goes through getExtensionPoints so the list exists before the add, and returns this for
   * chaining.
   */
  public RSTXFormPage addExtensionPoint (RSExtensionPoint<LayoutAreaExtensionPointContent> aExtensionPoint)
  {
    getExtensionPoints ().add (aExtensionPoint);
    return this;
  }

  public RSTXFormPage width (String aWidth)
  {
    setWidth (aWidth);
    return this;
  }  
  
  public String getWidth ()
  {
    return this.width;
  }

  public void setWidth (String aWidth)
  {
    this.width = aWidth;
  }

  public RSTXFormPage height (String aHeight)
  {
    setHeight (aHeight);
    return this;
  }  
  
  public String getHeight ()
  {
    return this.height;
  }

  public void setHeight (String aHeight)
  {
    this.height = aHeight;
  }

  public RSTXFormPage bgImageLocator (String aImageLocator)
  {
    setBgImageLocator (aImageLocator);
    return this;
  }
  
  public String getBgImageLocator ()
  {
    return this.bgImageLocator;
  }

  public void setBgImageLocator (String aImageLocator)
  {
    this.bgImageLocator = aImageLocator;
  }
  
  public Map<String, String> getProperties ()
  {
    if (this.properties == null)
    {
      this.properties = new HashMap<String, String> ();
    }
    return this.properties;
  }
  
  public void setProperties (Map<String, String> aProperties)
  {
    this.properties = aProperties;
  }
  
  /**
   * Strips a trailing unit from a length. After trimming, it scans backwards for the last digit
   * and keeps everything up to and including it. Example: " 210mm " trims to "210mm"; the scan
   * passes 'm' at index 4 and 'm' at index 3, stops at '0' with end 3, and yields "210". Likewise
   * "1.5px" gives "1.5". If there is no digit at all, end reaches 0 and the trimmed string is
   * returned unchanged, so "auto" stays "auto"; null stays null.
   */
  private static String getWithoutDimension (String aValue)
  {
    if (aValue == null)
    {
      return null;
    }
    String result = aValue.trim ();
    int end = result.length ();
    for (; end > 0; end--)
    {
      String test = String.valueOf (result.charAt (end - 1));
      if (test.matches ("[0-9]"))
      {
        break;
      }
    }
    if (end > 0)
    {
      result = result.substring (0, end);
    }
    return result;
  }
  
  /**
   * Migriert die bisherige Report-Dimension auf pixel-lose Werte:
   * <ul>
   *    <li>TXFormPage#width</li>
   *    <li>TXFormPage#height</li>
   *    <li>RSExtensionPoint#content#width</li>
   *    <li>RSExtensionPoint#content#height</li>
   * </ul>
   * 
   * @param aTxformPage TXForm Seite, deren Werte migriert werden sollen
   * 
   * @return migirierte Seite
   */
  public static RSTXFormPage migrateLengthFields (RSTXFormPage aTxformPage)
  {
    // The given page is modified and returned, so it must not be null.
    aTxformPage.setWidth (getWithoutDimension (aTxformPage.getWidth ()));
    aTxformPage.setHeight (getWithoutDimension (aTxformPage.getHeight ()));
    for (RSExtensionPoint<LayoutAreaExtensionPointContent> next : aTxformPage.getExtensionPoints ())
    {
      // Extension points without content are skipped and keep their entries unchanged.
      if (next.getContent() != null)
      {
        next.getContent ().setWidth (getWithoutDimension (next.getContent ().getWidth ()));
        next.getContent ().setHeight (getWithoutDimension (next.getContent ().getHeight ()));  
      }
    }
    return aTxformPage;
  }  
}
