/*
 * Describes a font as entries of its RSProperties base. Name and description sit under string
 * keys. A nested map under "styles" assigns PostScript font names to style names such as regular
 * or bold. The add methods read the style map, insert one entry and write the map back, and the
 * has methods only test for a style key.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Beschreibung eines Fonts mit Name, Beschreibung und einer Map, die den Styles (<em>regular</em>,
 * <em>bold</em>, <em>italic</em>, <em>bold-italic</em>) jeweils den Namen eines PostScript-Fonts
 * zuordnet.
 */
public class RSFont extends RSProperties {
   private static final long serialVersionUID = 1L;

   /** Der Name der {@link RSFont} */
   public static final String   NAME             = "name";

   /** Die Beschreibung der {@link RSFont} */
   public static final String   DESCRIPTION      = "description";
   /**
    * Key under which the whole style map is stored as one value.
    */
   public static final String   STYLES           = "styles";
   public static final String   STYLE_REGULAR    = "regular";
   public static final String   STYLE_BOLD       = "bold";
   public static final String   STYLE_ITALIC     = "italic";
   public static final String   STYLE_BOLD_ITALIC = "bold-italic";

   public String getName() {
      return getProperty(NAME);
   }

   public void setName ( String aName ) {
      setProperty(NAME, aName);
   }

   public String getDescription() {
      return getProperty(DESCRIPTION);
   }

   public void setDescription ( String aDescription ) {
      setProperty(DESCRIPTION, aDescription);
   }

   /**
    * When no style map is stored yet, a new empty map is returned without being stored, so entries
    * put into it are lost unless written back as addStyle does.
    */
   @SuppressWarnings ( "unchecked" )
   public Map<String, String> getStyles() {
      Object obj = get ( STYLES );
      return obj == null ? new HashMap<String, String>() : (Map<String, String>) obj;
   }

   /**
    * The put back is needed for the first style, since getStyles then returns an unstored map.
    * Adding an existing style again replaces its font name, e.g. addBold("A") then addBold("B")
    * leaves "bold" mapped to "B".
    */
   public RSFont addStyle ( String aStyle, String aPostScriptFontName ) {
      Map<String, String> m = getStyles();
      m.put(aStyle,aPostScriptFontName);
      put ( STYLES, m );
      return this;
   }

   /**
    * The four shortcuts differ only in the style key they pass to addStyle.
    */
   public RSFont addRegular ( String aPostScriptFontName ) {
      return addStyle ( STYLE_REGULAR, aPostScriptFontName );
   }

   public RSFont addBold ( String aPostScriptFontName ) {
      return addStyle ( STYLE_BOLD, aPostScriptFontName );
   }

   public RSFont addItalic ( String aPostScriptFontName ) {
      return addStyle ( STYLE_ITALIC, aPostScriptFontName );
   }

   public RSFont addBoldItalic ( String aPostScriptFontName ) {
      return addStyle ( STYLE_BOLD_ITALIC, aPostScriptFontName );
   }

   /**
    * Tests key presence only, so a style stored with a null font name still counts as present.
    */
   public boolean hasRegular() {
      return getStyles().containsKey(STYLE_REGULAR);
   }

   public boolean hasBold() {
      return getStyles().containsKey ( STYLE_BOLD );
   }

   public boolean hasItalic() {
      return getStyles().containsKey ( STYLE_ITALIC );
   }

   public boolean hasBoldItalic() {
      return getStyles().containsKey ( STYLE_BOLD_ITALIC );
   }

}
