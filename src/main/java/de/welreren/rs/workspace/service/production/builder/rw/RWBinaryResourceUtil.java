package de.welreren.rs.workspace.service.production.builder.rw;

/**
 * Maps mime-types to file endings: "image/png" gives ".png", "png" gives ".png", and "image/" or
 * null gives "".
 */
public class RWBinaryResourceUtil {

  /**
   * Analyzes the file ending from a mime-type
   * 
   * @param aMimeType
   * @return the detected file ending including a leading dot. Will be an
   *         empty string if mime-type could not be determined or is null.
   */
  public static String getFileEndingFromMimeType(String aMimeType) {
    String ending = "";
    if (aMimeType != null) {
      if (aMimeType.indexOf("/") >= 0) {
        // Guards against a trailing slash. Only the first slash counts, so "a/b/c" gives ".b/c".
        if (aMimeType.indexOf("/") + 1 < aMimeType.length()) {
          ending = aMimeType.substring(aMimeType.indexOf("/") + 1);
        }
      } else {
        ending = aMimeType;
      }
    }
    return ending.length() > 0 ? new StringBuilder(".").append(ending).toString() : "";
  }
}
