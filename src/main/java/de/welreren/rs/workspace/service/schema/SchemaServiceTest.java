/*
 * Runs the service bean named schemaService against a database built from module datasets, inside
 * a Spring context made from the listed configurations. The two overrides hand the configuration
 * and dataset paths to the base class, setUp fetches the bean from the inherited ctx, and tearDown
 * drops it. Each test relies on fixtures such as schema 30 named SCHEMA1 in workspace 1. Any
 * Throwable turns into a failure with its message, so a failed assertion and an unexpected
 * exception fail the same way.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.schema.SchemaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaServiceTest extends AbstractDBTest {
  /**
   * the spring context
   */
  protected String[] springConfig = { "de/welreren/rs/core/spring/core.dev.xml",
                                      "de/welreren/rs/protocol/spring/protocol.xml",
                                      "de/welreren/rs/job/spring/job.xml",
                                      "de/welreren/rs/storage/spring/storage.xml",
                                      "de/welreren/rs/auth/spring/auth.xml",
                                      "de/welreren/rs/workspace/spring/workspace.xml" };

  /**
   * the service to test
   */
  protected SchemaService service;
  
  /**
   * @see de.welreren.rs.core.AbstractDBTest#getSpringConfig()
   */
  @Override
  protected String[] getSpringConfig() {
    return springConfig;
  }

  /**
   * @see de.welreren.rs.core.AbstractDBTest#getDBXmls()
   */
  @Override
  protected List<String> getDBXmls() {
    // Dataset paths are relative to the working directory. The first five reach into sibling rs.*
    // module folders, and the last is this module's own workspace data.
    List<String> xmls = new ArrayList<String>();
    xmls.add("../rs.core/etc/derby/dataset.core.xml");
    xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
    xmls.add("../rs.job/etc/derby/dataset.job.xml");
    xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    xmls.add("etc/derby/dataset.workspace.xml");
    return xmls;
  }

  /**
   * @see junit.framework.TestCase#setUp()
   */
  @Override
  public void setUp() throws Exception {
    // super.setUp() runs first so that ctx is read only after the base class's setup. The bean is
    // cast to the interface, so whatever implementation is wired under that name is tested.
    super.setUp();
    service = (SchemaService) ctx.getBean("schemaService");
  }

  /**
   * @see de.welreren.rs.core.AbstractDBTest#tearDown()
   */
  @Override
  public void tearDown() throws Exception {
    service = null;
    super.tearDown();
  }
  
  /**
   * Test method for the create method
   */
  public void testCreate() {
    RSSchema schema;
    RSSchema created;
    Map<String, String> properties;
    try {
      schema = new RSSchema();
      schema.setID("xxx");
      schema.setWorkspace("1");
      schema.setName("xxy");
      schema.setDescription("desc");
      properties = new HashMap<String, String>();
      properties.put("x", "y");
      properties.put("a", "b");
      schema.setProperties(properties);
      created = service.create(schema);
      // The ID set on the input is not kept: create assigns a different one, so the result must
      // differ from xxx.
      assertFalse(schema.getID().equals(created.getID()));
      assertEquals(schema.getWorkspace(), created.getWorkspace());
      assertEquals(schema.getName(), created.getName());
      assertEquals(schema.getDescription(), created.getDescription());
      // Only the number of properties is compared, so a changed value under the same key would
      // still pass.
      assertEquals(schema.getProperties().size(), created.getProperties().size());
      
      // try to create the same again
      try {
        created = service.create(schema);
        fail();
      } catch (RSException e) {
        // the same twice is forbidden
      }
      
      // try to create with non exsting workspace
      schema.setWorkspace("3");
      try {
        created = service.create(schema);
        fail();
      } catch (RSException e) {
        // creating in this workspace is forbidden
      }
      
      // This create in workspace 1 with a fresh name has no assertions. It passes as long as
      // nothing is thrown, even though the input still carries ID xxx.
      schema.setWorkspace("1");
      schema.setName("xasdfasdfasdfasdf");
      schema.setDescription("desc");
      properties = new HashMap<String, String>();
      properties.put("x", "y");
      properties.put("a", "b");
      schema.setProperties(properties);
      created = service.create(schema);
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());  
    }
  }

  /**
   * Test method for the getByID method
   */
  public void testGetByID() {
    RSSchema loaded;
    try {
      // Schema 30 is fixture data with two properties; any change to that dataset breaks these
      // asserts.
      loaded = service.getByID("30");
      assertEquals("30", loaded.getID());
      assertEquals("1", loaded.getWorkspace());
      assertEquals("SCHEMA1", loaded.getName());
      assertEquals("schema number 1", loaded.getDescription());
      assertEquals(2, loaded.getProperties().size());
      
      // A missing ID must come back as null rather than an exception, or the catch below fails the
      // test.
      loaded = service.getByID("3");
      assertEquals(null, loaded);
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());  
    }
  }

  /**
   * Test method for the getByWorkspace method
   */
  public void testGetByWorkspace() {
    RSSchema loaded;
    List<RSSchema> loadedSchemas;
    try {
      loadedSchemas = service.getByWorkspace("1");
      assertEquals(1, loadedSchemas.size());
      
      loaded = loadedSchemas.get(0);
      assertEquals("30", loaded.getID());
      assertEquals("1", loaded.getWorkspace());
      assertEquals("SCHEMA1", loaded.getName());
      assertEquals("schema number 1", loaded.getDescription());
      assertEquals(2, loaded.getProperties().size());
      
      // Workspace 3 must give an empty list, not null or an exception.
      loadedSchemas = service.getByWorkspace("3");
      assertEquals(0, loadedSchemas.size());
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());  
    }
  }
  
  /**
   * Test method for the delete method
   */
  public void testDelete() {
    RSSchema loaded;
    try {
      // delete returns nothing, so removal is confirmed by getByID returning null.
      service.delete("30");
      loaded = service.getByID("30");
      assertEquals(null, loaded);
      
      // Schema 13 must also delete without throwing; testUpdate uses 13 as an ID that does not
      // exist.
      service.delete("13");
      loaded = service.getByID("13");
      assertEquals(null, loaded);
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());  
    }
  }
  
  /**
   * Test method for the update method
   */
  public void testUpdate() {
    RSSchema schema;
    RSSchema updated;
    Map<String, String> properties;
    try {
      schema = new RSSchema();
      schema.setID("30");
      schema.setWorkspace("1");
      schema.setName("zzy");
      schema.setDescription("zz desc");
      properties = new HashMap<String, String>();
      properties.put("x", "xxx");
      properties.put("a", "aaa");
      properties.put("c", "ccc");
      schema.setProperties(properties);
      
      // Schema 30 gets a new name, a new description and three properties, and the result must
      // echo each one, with properties again compared by count only.
      updated = service.update(schema);
      assertEquals(schema.getID(), updated.getID());
      assertEquals(schema.getWorkspace(), updated.getWorkspace());
      assertEquals(schema.getName(), updated.getName());
      assertEquals(schema.getDescription(), updated.getDescription());
      assertEquals(schema.getProperties().size(), updated.getProperties().size());
      
      // try to update not existing schema
      schema.setID("13");
      try {
        updated = service.update(schema);
        fail();
      } catch (RSException e) {
        // it is forbidden to update not evisting
      }
      // The ID is set back to 30 so the next case updates the existing schema.
      schema.setID("30");
      
      // try to update to other workspace
      schema.setWorkspace("3");
      // An update asking for workspace 3 succeeds, but the result keeps a different workspace, so
      // update does not move a schema between workspaces.
      updated = service.update(schema);
      assertFalse(schema.getWorkspace().equals(updated.getWorkspace()));
      
      // Schema 31 is given the name zzy, which schema 30 now holds in workspace 1, and the update
      // must be refused.
      schema.setID("31");
      schema.setWorkspace("1");
      schema.setName("zzy");
      try {
        updated = service.update(schema);
        fail();
      } catch (RSException e) {
        // it is forbidden to create a double name
      }
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());  
    }
  }

}
