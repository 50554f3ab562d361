/*
 * Test case whose single test reads schema revision 302 through the schema revision service and
 * uses a production bundle builder to write its schema file and resources into runtime/rs. Through
 * the base class, setUp loads the Spring context and the datasets of five modules, then takes the
 * builder factory and the service beans. It then empties the subfolders of the runtime directory
 * and unpacks runtime/A.zip into it, so each run starts from the same extracted files.
 */
package de.welreren.rs.workspace.testdata;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.service.production.builder.ProductionBundleBuilder;
import de.welreren.rs.workspace.service.production.builder.ProductionBundleBuilderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Dieser Test ist nur zum erstellen eines Produktionsbuendles aus einer vorhandenen Schemaversion.
 */
public class SchemaRevisionReader extends AbstractDBTest {

  private static final boolean CLEAN_RUNTIME = false; 

  protected String[] springConfig = new String[] {
                                               "de/welreren/rs/core/spring/core.dev.xml",     
                                               "de/welreren/rs/job/spring/job.xml", 
                                               "de/welreren/rs/storage/spring/storage.xml",
                                               "de/welreren/rs/auth/spring/auth.xml",
                                               "de/welreren/rs/workspace/spring/workspace.xml"
                                              };

  protected String[] getSpringConfig() {
    return springConfig;
  }
  
  protected List<String> getDBXmls() {
    List<String> xmls = new ArrayList<String>();
    xmls.add("../rs.core/etc/derby/dataset.core.xml");
    xmls.add("../rs.job/etc/derby/dataset.job.xml");
    xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    xmls.add("etc/derby/dataset.workspace.xml");
    return xmls;
  }

  protected ProductionBundleBuilderFactory builderFactory;
  protected SchemaRevisionService schemaRevisionService;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    builderFactory = (ProductionBundleBuilderFactory)ctx.getBean("builderFactory");
    schemaRevisionService = (SchemaRevisionService)ctx.getBean("schemaRevisionService");
    
    // Den Installationspfad der DSL leeren
    for (File file : new File("runtime").listFiles()) {
      // Only directories other than .svn are deleted, so plain files such as runtime/A.zip stay
      // for the unzip below. The runtime directory must exist, or listFiles returns null and the
      // loop throws.
      if (file.isDirectory() && !file.getName().equals(".svn")) {
        Files.delete(file);
      }
    }
    // This runs after the clearing, so the extracted tree replaces the folders of the previous run
    // instead of mixing with them.
    ZipUtil.unzip(new File("runtime/A.zip"), new File("runtime"));
  }
  
  @Override
  public void tearDown() throws Exception {
    builderFactory = null;
    schemaRevisionService = null;
    super.tearDown();
  }
  
  public void testBuild() {
    try {
      String revisionID = "302";

      RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(revisionID);
      
      // Only the target directory and the schema revision are given to the factory, and the other
      // eight arguments are null.
      ProductionBundleBuilder builder = builderFactory.getBuilder(
          new File("runtime"),              
          null, null, null, 
          schemaRevision, 
          null, null, null, null, null);
      
      // The first argument is null here too. The schema file and every resource of revision 302
      // end up side by side in runtime/rs.
      builder.buildSchemaFile(null, schemaRevision, new File("runtime/rs","schema.xml"));
      builder.buildResources(schemaRevision.getContent().getResources(), new File("runtime/rs"));
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }
  
}
