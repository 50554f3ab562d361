/*
 * Command-line entry point that loads the Spring context from a classpath XML file and takes the
 * importExportService bean. It then runs a full import, a database-only import or a storage-only
 * import, depending on the first argument.
 */
package de.welreren.rs.server.import_export;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Import {

  private static final String[] SPRING_CONFIG = new String[] { "de/welreren/rs/server/import_export/import-export.xml" };

  private static void usage(String aMessage) {
    System.out.println("\n");
    System.out.println(aMessage);
    System.out.println("allowed parameters:");
    System.out.println("<empty>");
    System.out.println("-dbonly");
    System.out.println("-storageonly");
    System.out.println("\n");
  }

  public static void main(String[] args) {
    ClassPathXmlApplicationContext ctx = null;
    ImportExportService importExportService = null;
    /** read parameters and select source */
    try {
      ctx = new ClassPathXmlApplicationContext(SPRING_CONFIG);
      importExportService = (ImportExportService) ctx.getBean("importExportService");
      // Only args[0] is checked and case is ignored, so -StorageOnly also works. Extra arguments
      // are ignored.
      if (args.length == 0) {
        importExportService.doImport();
      } else if (args[0].equalsIgnoreCase("-dbonly")) {
        importExportService.importDB();
      } else if (args[0].equalsIgnoreCase("-storageonly")) {
        importExportService.importStorage();
      } else {
        throw new IllegalArgumentException("illegal parameter[" + args[0] + "]");
      }
    } catch (IllegalArgumentException iae) {
      usage(iae.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The context is null when its construction failed, so there is nothing to close then.
      if (ctx != null) {
        try {
          ctx.close();
        } catch (Throwable t) {
          // best effort close
        }
      }
      ctx = null;
      importExportService = null;
    }

  }
}
