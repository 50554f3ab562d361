package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.api.RSProperties;

import java.io.Serializable;

/**
 * Error body sent in place of an upload reply and written as <uploaderror>. For exceptions that
 * are not RSException, only type and message are filled.
 */
public class UploadDataErrorResponse implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private String type;
  private String message;
  private String code;
  private String template;
  private RSProperties properties;

  public UploadDataErrorResponse()
  {

  }

  /**
   * @return the type
   */
  public String getType()
  {
    return type;
  }

  /**
   * @param aType the type to set
   */
  public void setType(String aType)
  {
    type = aType;
  }

  /**
   * @return the message
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * @param aMessage the message to set
   */
  public void setMessage(String aMessage)
  {
    message = aMessage;
  }

  /**
   * @return the code
   */
  public String getCode()
  {
    return code;
  }

  /**
   * @param aCode the code to set
   */
  public void setCode(String aCode)
  {
    code = aCode;
  }

  /**
   * @return the template
   */
  public String getTemplate()
  {
    return template;
  }

  /**
   * @param aTemplate the template to set
   */
  public void setTemplate(String aTemplate)
  {
    template = aTemplate;
  }

  /**
   * @return the properties
   */
  public RSProperties getProperties()
  {
    // Created on first read, so this never returns null, even after setProperties(null).
    if (properties == null)
      properties = new RSProperties();
    
    return properties;
  }

  /**
   * @param aProperties the properties to set
   */
  public void setProperties(RSProperties aProperties)
  {
    properties = aProperties;
  }
}
