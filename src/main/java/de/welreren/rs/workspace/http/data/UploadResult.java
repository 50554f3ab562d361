package de.welreren.rs.workspace.http.data;

import java.io.Serializable;
import java.util.Properties;

/**
 * Outcome of parsing an upload request: the client's file name, the number of bytes written and
 * the form fields.
 */
public class UploadResult implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private String fileName;
  private long fileSize;
  private Properties properties;
  
  public UploadResult()
  {

  }
  
  /**
   * @return the fileName
   */
  public String getFileName()
  {
    return fileName;
  }

  /**
   * @param aFileName the fileName to set
   */
  public void setFileName(String aFileName)
  {
    fileName = aFileName;
  }
  
  /**
   * @return the fileSize
   */
  public long getFileSize()
  {
    return fileSize;
  }
  
  /**
   * @param aFileSize the fileSize to set
   */
  public void setFileSize(long aFileSize)
  {
    fileSize = aFileSize;
  }
  
  /**
   * @return the properties
   */
  public Properties getProperties()
  {
    // Created on first read, so callers never get null.
    if (properties == null)
      properties = new Properties();
    return properties;
  }
  
  /**
   * @param aProperties the properties to set
   */
  public void setProperties(Properties aProperties)
  {
    properties = aProperties;
  }
  
}
