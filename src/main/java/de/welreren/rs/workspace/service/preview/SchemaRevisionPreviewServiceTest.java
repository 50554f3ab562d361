/*
 * Integration tests for the schema-revision preview service, run against a Spring context built
 * from six module configurations and a database seeded from six dataset files. Each test gets the
 * service bean in setUp, calls one operation and checks the result against fixture rows the
 * dataset is expected to hold. Those rows are preview 700 in GENERATING state for schema revision
 * 300, with no job, no preview data and no properties. setUp and tearDown both delete the
 * subdirectories of the runtime folder, so storage written by one test does not carry into the
 * next.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SchemaRevisionPreviewServiceTest extends AbstractDBTest {

  /**
   * Compile-time switch for the runtime-folder cleanup in setUp and tearDown; set to false,
   * storage directories survive between tests.
   */
  private static final boolean CLEAN_STORAGE = true;

  protected String[] springConfig = {
      "de/welreren/rs/core/spring/core.dev.xml",
      "de/welreren/rs/protocol/spring/protocol.xml",
      "de/welreren/rs/job/spring/job.xml",
      "de/welreren/rs/storage/spring/storage.xml",
      "de/welreren/rs/auth/spring/auth.xml",
      "de/welreren/rs/workspace/spring/workspace.xml",
      };
  protected SchemaRevisionPreviewService service;
  
  @Override
  protected String[] getSpringConfig() {
    return this.springConfig;
  }

  /**
   * Dataset paths are relative to the working directory: the first five reach into sibling module
   * folders through "../", and the last is local to this module.
   */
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

  
  public void setUp() throws Exception {
    super.setUp();
    // super.setUp must run first because it builds ctx, which this bean lookup reads.
    this.service = (SchemaRevisionPreviewService)this.ctx.getBean("schemaRevisionPreviewService");
    if (CLEAN_STORAGE)
      for (File next : new File("runtime").listFiles())
        if (next.isDirectory() && !next.getName().equals(".svn")) Files.delete(next);
  }

  public void tearDown() throws Exception {
    this.service = null;
    super.tearDown();
    // Cleanup runs after super.tearDown, so the context is already torn down before storage
    // directories are removed.
    if (CLEAN_STORAGE)        
      for (File next : new File("runtime").listFiles())
        if (next.isDirectory() && !next.getName().equals(".svn")) Files.delete(next);
  }
  
  
  public void testCreatePreviewWait() {
    try {
      // Passes as long as no Throwable escapes; neither the empty second argument nor any result
      // is checked.
      this.service.createSchemaRevisionPreview("300", "");
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }
  
  public void testGetByID() {
    try {
      RSSchemaRevisionPreview preview = this.service.getByID("700");
      assertEquals(RSSchemaRevisionPreviewStatus.GENERATING, preview.getStatus());
      assertEquals("300", preview.getSchemaRevision());
      assertEquals(null, preview.getRsJob());
      assertEquals(null, preview.getPreviewData());
      assertEquals(0, preview.getProperties().size());

    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testGetBySchemaRevision() {
    try {
      List<RSSchemaRevisionPreview> previews = this.service.getBySchemaRevision("300");
      assertEquals(1, previews.size());
      assertEquals(RSSchemaRevisionPreviewStatus.GENERATING, previews.get(0).getStatus());
      assertEquals(null, previews.get(0).getRsJob());
      assertEquals(null, previews.get(0).getPreviewData());
      assertEquals(0, previews.get(0).getProperties().size());

    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }
  
  public void testUpdate() {
    try {
      RSSchemaRevisionPreview myPreview = new RSSchemaRevisionPreview();
      myPreview.setID("700");
      myPreview.setStatus(RSSchemaRevisionPreviewStatus.READY);
      // The schema revision 111 set here is expected to be ignored: the stored row keeps 300,
      // while status, data, job and properties take the new values.
      myPreview.setSchemaRevision("111");
      myPreview.setPreviewData("111");
      myPreview.setRsJob("111");
      RSProperties properties = new RSProperties();
      properties.put("x", "y");
      myPreview.setProperties(properties);

      RSSchemaRevisionPreview preview = this.service.update(myPreview);
      assertEquals(RSSchemaRevisionPreviewStatus.READY, preview.getStatus());
      assertEquals("300", preview.getSchemaRevision());
      assertEquals("111", preview.getPreviewData());
      assertEquals("111", preview.getRsJob());
      assertEquals(1, preview.getProperties().size());
      
      try {
        // Changing an already assigned job from 111 to 333 must be rejected with RSException;
        // reaching fail() means update accepted the change.
        myPreview.setRsJob("333");
        preview = this.service.update(myPreview);
        fail();
      } catch (RSException e) { }
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }
  
  public void testDelete() {
    try {
      this.service.delete("700");
      RSSchemaRevisionPreview preview = this.service.getByID("700");
      assertEquals(null, preview);

      // Deleting 701 after 700 is expected to finish without throwing.
      this.service.delete("701");
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
