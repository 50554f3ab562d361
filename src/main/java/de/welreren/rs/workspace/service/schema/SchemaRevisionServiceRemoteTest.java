/*
 * Integration test of the remote schema revision service, run against a database seeded from
 * per-module XML datasets. getBySchema returns an RSEntityRemote whose getObject() is the list of
 * revisions for a schema. The same object also holds related objects keyed by the IDs that those
 * revisions reference, such as the schema descriptor, a binary resource's data locator and the
 * transform revision, so a caller can resolve them without further calls.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;

import java.util.ArrayList;
import java.util.List;

public class SchemaRevisionServiceRemoteTest extends AbstractDBTest {

  protected String[] springConfig = new String[] { 
    "de/welreren/rs/core/spring/core.dev.xml",
    "de/welreren/rs/protocol/spring/protocol.xml",
    "de/welreren/rs/job/spring/job.xml",
    "de/welreren/rs/storage/spring/storage.xml",
    "de/welreren/rs/auth/spring/auth.xml",
    "de/welreren/rs/workspace/spring/workspace.xml",
  };

  protected SchemaRevisionServiceRemote service;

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
    // The remote service bean is looked up by name only after super.setUp() has run.
    service = (SchemaRevisionServiceRemote)ctx.getBean("schemaRevisionServiceRemote");
  }

  @Override
  public void tearDown() throws Exception {
    service = null;
    super.tearDown();
  }


  /**
   * Checks the revisions listed for schema 30 and the related objects delivered with them, then
   * checks that an unknown schema gives an empty list rather than an error.
   */
  public void testGetByLibrary(){
    try{

      // check schema association
      RSEntityRemote<List<RSRevision<RSSchemaContent>>> entity = service.getBySchema("30");
      
      List<RSRevision<RSSchemaContent>> revisions = entity.getObject();
      assertEquals(2, revisions.size());

      // load 1st revision
      RSRevision<RSSchemaContent> loaded = revisions.get(0);
      assertEquals("300", loaded.getID());
      assertEquals("30", loaded.getDescriptor());

      // check associated data
      assertTrue(entity.contains(loaded.getDescriptor()));
      RSSchema schema = (RSSchema)entity.get(loaded.getDescriptor());
      assertEquals("SCHEMA1", schema.getName());
      assertEquals(2, schema.getProperties().size());

      List<RSResource<BinaryResourceContent>> binaryResources = loaded.getContent().getBinaryResources();
      assertEquals("999", binaryResources.get(0).getContent().getDataLocator());
      StorageItem item = (StorageItem)entity.get(binaryResources.get(0).getContent().getDataLocator());
      assertEquals("A", item.getBucket());

      assertEquals("200", loaded.getContent().getTxformRevision());
      assertEquals("20", ((RSRevision)entity.get(loaded.getContent().getTxformRevision())).getDescriptor());

      // The first revision is expected to carry four extensions in the seeded data.
      assertEquals(4, loaded.getContent().getExtensions().size());
      
      
      // check schema association - unknown id
      entity = service.getBySchema("777");
      revisions = entity.getObject();
      // An unknown schema ID must produce an empty list; a null list would fail here with a
      // NullPointerException caught below.
      assertEquals(0, revisions.size());
    }
    catch (Throwable t) {
      // Any Throwable, assertion failures included, is reported through fail() with its message
      // after the stack trace is printed.
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
