package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.workspace.api.RSTestData;

import java.io.File;

public class TXFormTestData extends RSTestData {
   private static final long serialVersionUID = 1L;
   
   /**
    * Key under which the path is stored in the properties of this test data.
    */
   public static final String PATH = "path";
   
   /**
    * @deprecated the fields are migrated to other structures such as properties
    */
   @Deprecated
   private String name;
   /**
    * @deprecated the fields are migrated to other structures such as properties
    */
   @Deprecated
   private String description;
   /**
    * @deprecated the fields are migrated to other structures such as properties
    */
   @Deprecated
   private String path;
   
   /**
    * @return the path as configuration property
    */
   public String getPath() {
      // Reads the property, never the deprecated path field, so objects that have not been
      // migrated return null here.
      return getProperty(PATH);
   }

   /**
    * @param aPath the path to set
    */
   public void setPath(String aPath) {
      setProperty(PATH, aPath);
   }
   
   /**
    * get the path as file object assuming the ${home} pattern is replaced by the specific user home directory
    * @param aHomeDir
    * @return
    */
   public File getPathAsFile(File aHomeDir) {
      // Every occurrence of the literal ${home} is replaced by the absolute path of aHomeDir; a
      // path without the token is used as it is.
      return new File(getPath().replace("${home}", aHomeDir.getAbsolutePath()));
   }

   /**
    * Migrates the deprecated fields to properties when the old structure is used.
    * Please consider to use properties!
    * @param aTestData
    * @return
    */
   public static TXFormTestData migrateFieldsToProperties(TXFormTestData aTestData) {
      // when the name field is not null we assume that it is using the old structure
      String name = aTestData.name;
      // Only a non-null name marks the old structure; with a null name the argument is returned
      // unchanged, even if description or path are set.
      String description = aTestData.description;
      String path = aTestData.path;
      // migrate
      if (name != null) {
         // A new instance is built, so its deprecated fields stay null and the argument itself is
         // not modified.
         aTestData = new TXFormTestData();
         aTestData.setName(name);
         aTestData.setDescription(description);
         aTestData.setPath(path);
      }
      return aTestData;
   }

}
