/*
 * Validation message carrying a code, a level, a message template and RSProperties whose values
 * fill {{key}} placeholders in the template. The static infoMessage, warningMessage and
 * errorMessage factories set level, code and template. add then stores placeholder values, and
 * getMessage builds the final text on each call. Natural order puts messages with a null level
 * first, then ERROR, WARNING and INFO, by negating the enum's declaration order.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSProperties;

import java.io.Serializable;

/**
 * Nachricht eines Testdaten-Validators
 */
public class RSValidationMessage implements Serializable, Comparable<RSValidationMessage>
{
  private static final long serialVersionUID = 1;

  private String code;

  private RSValidationMessageLevel level;

  private String template;

  @Deprecated
  private String message;

  private RSProperties properties;

  /**
   * Code der Validierungsnachricht
   * 
   * @return der Code
   */
  public String getCode ()
  {
    return this.code;
  }

  public void setCode (String aCode)
  {
    this.code = aCode;
  }

  /**
   * Level der Validierungsnachricht
   * 
   * @return das Level
   */
  public RSValidationMessageLevel getLevel ()
  {
    return this.level;
  }

  public void setLevel (RSValidationMessageLevel aLevel)
  {
    this.level = aLevel;
  }

  /**
   * Text/Hinweis der Validierungsnachricht
   * 
   * @return Nachrichtentext
   */
  public String getMessage ()
  {
    // Each property key K replaces every occurrence of {{K}} with its value, or with the text
    // "null" when the value is null. Example: template "Page {{page}} too wide" with page=2 gives
    // "Page 2 too wide". Placeholders without a matching property remain as written.
    String msg = getTemplate ();
    if (msg == null)
    {  
      return null;
    }
    for (String key : getProperties ().keySet ())
    {
      String value = getProperties ().getProperty (key);
      msg = msg.replace ("{{" + key + "}}", (value != null) ? value : "null");
    }
    return msg;
  }

  public String getTemplate ()
  {
    // template takes precedence; the deprecated message field is consulted only when no template
    // is set.
    return (this.template == null) ? this.message : this.template;
  }

  public void setTemplate (String aTemplate)
  {
    this.template = aTemplate;
  }

  public RSProperties getProperties ()
  {
    if (this.properties == null)
    {
      this.properties = new RSProperties ();
    }
    return this.properties;
  }
  
  public void setProperties (RSProperties aProperties)
  {
    this.properties = aProperties;
  }
  
  public RSValidationMessage add (String aKey, String aValue)
  {
    getProperties ().setProperty (aKey, aValue);
    return this;
  }

  /**
   * Erzeugt eine Information zurueck
   * 
   * @param aCode Validierungscode
   * @param aMessage Text der Nachricht
   * 
   * @return Nachricht
   */  
  public static RSValidationMessage infoMessage (String aCode, String aMessage)
  {
    return createMessage (RSValidationMessageLevel.INFO, aCode, aMessage);
  }

  /**
   * Erzeugt eine Warnung zurueck
   * 
   * @param aCode Validierungscode
   * @param aMessage Text der Nachricht
   * 
   * @return Nachricht
   */
  public static RSValidationMessage warningMessage (String aCode, String aMessage)
  {
    return createMessage (RSValidationMessageLevel.WARNING, aCode, aMessage);
  }

  /**
   * Erzeugt einen Fehler zurueck
   * 
   * @param aCode Validierungscode
   * @param aMessage Text der Nachricht
   * 
   * @return Nachricht
   */
  public static RSValidationMessage errorMessage (String aCode, String aMessage)
  {
    return createMessage (RSValidationMessageLevel.ERROR, aCode, aMessage);
  }

  private static RSValidationMessage createMessage (RSValidationMessageLevel aLevel, String aCode, String aMessage)
  {
    RSValidationMessage msg = new RSValidationMessage ();
    msg.setLevel (aLevel);
    msg.setCode (aCode);
    msg.setTemplate (aMessage);
    return msg;
  }

  @Override
  public int compareTo (RSValidationMessage aMessage)
  {
    // A null argument counts as smaller, so it sorts before this message.
    if (aMessage == null)
    {
      return 1;
    }
    if (this.level == null)
    {
      return (aMessage.level != null) ? -1 : 0;
    }
    return (aMessage.level == null) ? 1 : -this.level.compareTo (aMessage.level);
  }

  @Override
  public String toString ()
  {
    // A null level prints as "null" via String.valueOf, and the text part is the filled template
    // from getMessage.
    return String.valueOf (this.level) + "|" + this.code + ": " + getMessage ();
  }
}
