package de.welreren.rs.workspace.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * RS Workspace Font
 * 
 */
public class RSWorkspaceFont extends RSWorkspaceObject implements Serializable
{
  public final static long serialVersionUID = 1;

  public static final String STYLES = "styles";

  /**
   * Property keys under which the PostScript name of each style is stored.
   */
  public static final String STYLE_REGULAR = "style-regular";

  public static final String STYLE_BOLD = "style-bold";

  public static final String STYLE_ITALIC = "style-italic";

  public static final String STYLE_BOLD_ITALIC = "style-bold-italic";

  /**
   * Fügt eigene Eigenschaft hinzu
   * 
   * @param aKey Namen der Eigenschaft
   * @param aValue Wert der Eigenschaft
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont addProperty (String aKey, String aValue)
  {
    // Style entries share this map with free properties, so passing a style key here overwrites
    // that style.
    getProperties ().put (aKey, aValue);
    return this;
  }

  /**
   * Entfernt die durch aKey adressierte Eigenschaft
   * 
   * @param aKey Schlüssel der zu entfernenden Eigenschaft
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont removeProperty (String aKey)
  {
    getProperties ().remove (aKey);
    return this;
  }

  /**
   * Fügt PostScript Namen der regulären Schrifteinstellung hinzu
   * 
   * @param aPostScriptFontName PostScript-Name der regulären Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont addRegular (String aPostScriptFontName)
  {
    return addProperty (STYLE_REGULAR, aPostScriptFontName);
  }

  /**
   * Entfernt die reguläre Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont removeRegular ()
  {
    return removeProperty (STYLE_REGULAR);
  }

  /**
   * Fügt PostScript Namen der fetten Schrifteinstellung hinzu
   * 
   * @param aPostScriptFontName PostScript-Name der fetten Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont addBold (String aPostScriptFontName)
  {
    return addProperty (STYLE_BOLD, aPostScriptFontName);
  }

  /**
   * Entfernt die fette Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont removeBold ()
  {
    return removeProperty (STYLE_BOLD);
  }

  /**
   * Fügt PostScript Namen der kursiven Schrifteinstellung hinzu
   * 
   * @param aPostScriptFontName PostScript-Name der kursiven Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont addItalic (String aPostScriptFontName)
  {
    return addProperty (STYLE_ITALIC, aPostScriptFontName);
  }

  /**
   * Entfernt die kursive Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont removeItalic ()
  {
    return removeProperty (STYLE_ITALIC);
  }

  /**
   * Fügt PostScript Namen der kursiv-fetten Schrifteinstellung hinzu
   * 
   * @param aPostScriptFontName PostScript-Name der kursiv-fetten Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont addBoldItalic (String aPostScriptFontName)
  {
    return addProperty (STYLE_BOLD_ITALIC, aPostScriptFontName);
  }

  /**
   * Entfernt die kursiv-fette Schrifteinstellung
   * 
   * @return RSWorkspaceFont
   */
  public RSWorkspaceFont removeBoldItalic ()
  {
    return removeProperty (STYLE_BOLD_ITALIC);
  }

  /**
   * @return PostScript-Name der regulären Schrifteinstellung
   */
  public String getRegular ()
  {
    return (String) getProperties ().get (STYLE_REGULAR);
  }

  /**
   * @return PostScript-Name der fetten Schrifteinstellung
   */
  public String getBold ()
  {
    return (String) getProperties ().get (STYLE_BOLD);
  }

  /**
   * @return PostScript-Name der kursiven Schrifteinstellung
   */
  public String getItalic ()
  {
    return (String) getProperties ().get (STYLE_ITALIC);
  }

  /**
   * @return PostScript-Name der kursiv-fetten Schrifteinstellung
   */
  public String getBoldItalic ()
  {
    return (String) getProperties ().get (STYLE_BOLD_ITALIC);
  }

  /**
   * @return <code>true</code> wenn eine Einstellung für die reguläre Schrift vorhanden ist, sonst <code>false</code>
   */
  public boolean hasRegular ()
  {
    // Only a null value counts as unset; an empty string still returns true.
    if (getRegular () != null)
    {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> wenn eine Einstellung für die fette Schrift vorhanden ist, sonst <code>false</code>
   */
  public boolean hasBold ()
  {
    if (getBold () != null)
    {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> wenn eine Einstellung für die kursive Schrift vorhanden ist, sonst <code>false</code>
   */
  public boolean hasItalic ()
  {
    if (getItalic () != null)
    {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> wenn eine Einstellung für die kursiv-fette Schrift vorhanden ist, sonst <code>false</code>
   */
  public boolean hasBoldItalic ()
  {
    if (getBoldItalic () != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Konvertiert die {@link RSWorkspaceFont} in ein {@link RSFont}
   * 
   * @return RSFont Objekt
   */
  public RSFont toRSFont ()
  {
    RSFont font = new RSFont ();

    // Works on a copy, so removing keys here leaves this font's own properties unchanged.
    Map<String, String> p = new HashMap<String, String> (this.getProperties ());
    p.remove (STYLE_REGULAR);
    p.remove (STYLE_BOLD);
    p.remove (STYLE_ITALIC);
    p.remove (STYLE_BOLD_ITALIC);

    // These are set through the dedicated setters below rather than as free properties.
    p.remove ("name");
    p.remove ("description");

    p.remove (STYLES);

    // Only the remaining free properties are copied onto the font.
    for (Map.Entry<String, String> next : p.entrySet ())
    {
      font.setProperty (next.getKey (), next.getValue ());
    }

    font.setName (getName ());

    font.setDescription (getDescription ());

    // Styles are transferred only when present, so an absent style stays absent on the RSFont.
    String psName;
    if ((psName = getRegular ()) != null)
    {
      font.addRegular (psName);
    }
    if ((psName = getBold ()) != null)
    {
      font.addBold (psName);
    }
    if ((psName = getItalic ()) != null)
    {
      font.addItalic (psName);
    }
    if ((psName = getBoldItalic ()) != null)
    {
      font.addBoldItalic (psName);
    }

    return font;
  }

}
