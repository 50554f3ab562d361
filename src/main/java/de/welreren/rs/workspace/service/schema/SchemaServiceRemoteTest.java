/*
 * Integration test for the remote schema service. It loads the listed Spring configurations, fills
 * a Derby database from the listed XML datasets, fetches the service bean in setUp, and checks
 * getByWorkspace against the seeded data.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.schema.SchemaServiceRemote;

import java.util.ArrayList;
import java.util.List;

public class SchemaServiceRemoteTest extends AbstractDBTest {

  protected String[] springConfig =  { "de/welreren/rs/core/spring/core.dev.xml",
                                       "de/welreren/rs/protocol/spring/protocol.xml",
                                       "de/welreren/rs/job/spring/job.xml",
                                       "de/welreren/rs/storage/spring/storage.xml",
                                       "de/welreren/rs/auth/spring/auth.xml",
                                       "de/welreren/rs/workspace/spring/workspace.xml"};
  
  protected SchemaServiceRemote service;
  
  @Override
  protected String[] getSpringConfig() {
    return springConfig;
  }

  @Override
  protected List<String> getDBXmls() {
    List<String> xmls = new ArrayList<String>();
    xmls.add("../rs.core/etc/derby/dataset.core.xml");
    xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
    xmls.add("../rs.job/etc/derby/dataset.job.xml");
    xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    xmls.add("etc/derby/dataset.workspace.xml");
    return xmls;
  }
    
  @Override
  public void setUp() throws Exception {
    super.setUp();
    // The bean name must match the one defined in the Spring configuration loaded above.
    service = (SchemaServiceRemote) ctx.getBean("schemaServiceRemote");
  }
    
  @Override
  public void tearDown() throws Exception {
    service = null;
    super.tearDown();
  }


  public void testGetByWorkspace() {
    try {
      RSEntityRemote<List<RSSchema>> entity = service.getByWorkspace("1");
      List<RSSchema> loadedSchema = entity.getObject();
      // Workspace 1 must hold exactly one active schema, ID 30 named SCHEMA1 with two properties,
      // and the entity must also carry workspace 1, named PF1.
      assertEquals(1, loadedSchema.size());
      RSSchema loaded = loadedSchema.get(0);
      assertEquals("30", loaded.getID());
      assertEquals("1", loaded.getWorkspace());
      assertTrue(entity.contains(loaded.getWorkspace()));
      assertEquals("PF1", ((RSWorkspace) entity.get(loaded.getWorkspace())).getName());
      assertEquals("SCHEMA1", loaded.getName());
      assertEquals("schema number 1", loaded.getDescription());
      assertEquals(2, loaded.getProperties().size());
      
      // Workspace 3 must yield an empty list, which also means the remote service attaches no
      // workspace.
      entity = service.getByWorkspace("3");
      loadedSchema = entity.getObject();
      assertEquals(0, loadedSchema.size());
    } catch(Throwable t) {
      // Any failure, assertion failures included, is printed and turned into a test failure
      // carrying its message.
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
