package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.data.AbstractUploadDataCheck;

/**
 * Holds upload-check settings; whether a check runs at all comes from the inherited
 * isCheckEnabled.
 */
public class UploadDataCheck extends AbstractUploadDataCheck
{
  private String allowedFileExtensions;
  /**
   * -1 is the default size; this class only holds the value and does not enforce it.
   */
  private long allowedFileSize = -1L;

  /**
   * @return the allowedFileExtensions
   */
  public String getAllowedFileExtensions()
  {
    return allowedFileExtensions;
  }

  /**
   * @param aAllowedFileExtensions the allowedFileExtensions to set
   */
  public void setAllowedFileExtensions(String aAllowedFileExtensions)
  {
    allowedFileExtensions = aAllowedFileExtensions;
  }

  /**
   * @return the allowedFileSize
   */
  public long getAllowedFileSize()
  {
    return allowedFileSize;
  }

  /**
   * @param aAllowedFileSize the allowedFileSize to set
   */
  public void setAllowedFileSize(long aAllowedFileSize)
  {
    allowedFileSize = aAllowedFileSize;
  }
}
