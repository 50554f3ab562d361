/*
 * Tests the txform revision service against a database seeded from the listed Derby XML datasets,
 * taking the service bean from the Spring context built from the listed configs. Each test builds
 * or loads revisions and checks which fields the service keeps, overrides or rejects. On create,
 * the test expects a new ID, EDIT status and no stored pages. On update, it expects descriptor,
 * version and status to stay as stored. Unknown IDs or descriptors must raise RSException. setUp
 * must run before a test so the service field is set, and tearDown clears it before the base class
 * tears down.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.extensionpoint.LayoutAreaExtensionPointContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormDSVariable;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormTestData;

import java.util.ArrayList;
import java.util.List;

public class TXFormRevisionServiceTest extends AbstractDBTest
{
  /**
   * Returned by getSpringConfig; the workspace config among them must define the
   * txformRevisionService bean looked up in setUp.
   */
  protected String[] springConfig = {
    "de/welreren/rs/core/spring/core.dev.xml",
    "de/welreren/rs/protocol/spring/protocol.xml",
    "de/welreren/rs/job/spring/job.xml",
    "de/welreren/rs/storage/spring/storage.xml",
    "de/welreren/rs/auth/spring/auth.xml",
    "de/welreren/rs/workspace/spring/workspace.xml"
  };

  protected TXFormRevisionService service;

  protected String[] getSpringConfig()
  {
    return springConfig;
  }

  /**
   * Relative paths resolve against the working directory; the workspace dataset must supply
   * revision 200 of txform 20 with data locator 998, which testGetByID and testGetByTXForm expect.
   */
  protected List<String> getDBXmls()
  {
    List<String> xmls = new ArrayList<>();
    xmls.add("../rs.core/etc/derby/dataset.core.xml");
    xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
    xmls.add("../rs.job/etc/derby/dataset.job.xml");
    xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    xmls.add("etc/derby/dataset.workspace.xml");
    return xmls;
  }

  public void setUp() throws Exception
  {
    super.setUp();

    // The cast fails with a ClassCastException if the bean has another type.
    this.service = (TXFormRevisionService) ctx.getBean("txformRevisionService");
  }

  public void tearDown() throws Exception
  {
    this.service = null;
    super.tearDown();
  }

  /**
   * Builds aPageCount pages with aExtensionPointCountPerPage layout areas each, named from 1 as
   * "page<i>" and "extPoint<i>:<j>"; a count of zero gives an empty list or pages without areas.
   * Odd pages are portrait and even pages landscape: for i=1, i%2=1 gives width 210*1+279*0=210mm
   * and height 279mm, and for i=2 the factors swap to 279mm by 210mm.
   */
  private List<RSTXFormPage> createTxformPages(int aPageCount, int aExtensionPointCountPerPage)
  {
    List<RSTXFormPage> txformPages = new ArrayList<>();
    for (int i = 1; i <= aPageCount; i++)
    {
      // changed the direction between portrait to landscape mode for each turn
      RSTXFormPage page = new RSTXFormPage().
        name("page" + i).
        description("page" + i + " description").
        width((210 * (i % 2) + 279 * (1 - (i % 2))) + "mm").
        height((279 * (i % 2) + 210 * (1 - (i % 2))) + "mm");

      for (int j = 1; j <= aExtensionPointCountPerPage; j++)
      {
        // Areas step diagonally: x is 45j-35 mm and y is 35j-25+30(i-1) mm, so page 1, area 1 sits
        // at 10mm/10mm and page 2, area 1 at 10mm/40mm.
        page.addExtensionPoint(new RSExtensionPoint<LayoutAreaExtensionPointContent>().
          name("extPoint" + i + ":" + j).
          description("extPoint" + i + ":" + j + " description").
          content(new LayoutAreaExtensionPointContent().
            x((-1 * 35 + 45 * j) + "mm").
            y((-1 * 25 + 35 * j + 30 * (i - 1)) + "mm").
            width("40mm").
            height("30mm")));
      }

      txformPages.add(page);
    }
    return txformPages;
  }

  public void testCreate()
  {
    try
    {
      RSRevision<RSTXFormContent> revision, created = null;

      revision = new RSRevision<RSTXFormContent>();
      revision.setID("xxx");
      // Descriptor 20 names the txform that the dataset holds, so this create can succeed.
      revision.setDescriptor("20");
      revision.setVersion("1.1");
      revision.setDescription("desc");
      // The status TEST is submitted to check that create replaces it.
      revision.setStatus(RSRevisionStatus.TEST);
      RSProperties properties = new RSProperties();
      properties.put("x", "y");
      properties.put("a", "b");
      revision.setProperties(properties);
      RSTXFormContent content = new RSTXFormContent();
      content.setDataLocator("998");
      content.setTxformPages(createTxformPages(2, 4));
      content.addVariable(new TXFormDSVariable().name("DS.ADDRESS").description("Address")).
        addVariable(new TXFormDSVariable().name("DS.GENDER").description("Gender"));
      TXFormTestData testData = new TXFormTestData();
      testData.setName("testData1");
      testData.setDescription("testData1 description");
      testData.setPath("myfolder\\testData1.xml");
      content.addTestData(testData);
      testData = new TXFormTestData();
      testData.setName("testData2");
      testData.setDescription("testData2 description");
      testData.setPath("myfolder\\testData2.xml");
      content.addTestData(testData);
      revision.setContent(content);

      created = this.service.create(revision);
      // The service assigns its own ID instead of keeping "xxx".
      assertFalse(revision.getID().equals(created.getID()));
      assertEquals(revision.getDescriptor(), created.getDescriptor());
      assertEquals(revision.getVersion(), created.getVersion());
      assertEquals(revision.getDescription(), created.getDescription());
      assertEquals(RSRevisionStatus.EDIT, created.getStatus());
      assertEquals(revision.getProperties().size(), created.getProperties().size());
      assertEquals(revision.getContent().getDataLocator(), created.getContent().getDataLocator());
      // Two pages were submitted, yet the test expects none on the created revision.
      assertEquals(0, created.getContent().getTxformPages().size());

      // test for duplicate version
      try
      {
        // Descriptor 20 with version 1.1 now exists, so a second create must throw RSException; if
        // it does not, fail() throws an AssertionError, which the outer catch turns into a
        // failure.
        created = this.service.create(revision);
        fail();
      }
      catch (RSException epected)
      {}

      // test for non existent txform-id
      revision.setDescriptor("77");
      try
      {
        // Descriptor 77 names no txform in the dataset, so create must throw.
        created = this.service.create(revision);
        fail();
      }
      catch (RSException epected)
      {}
    }
    catch (Throwable t)
    {
      // Any throwable, including assertion errors, ends in a failure that carries its message and
      // prints a stack trace.
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testGetByID()
  {
    try
    {
      RSRevision<RSTXFormContent> loaded = null;

      loaded = this.service.getByID("200");
      assertEquals("200", loaded.getID());
      assertEquals("20", loaded.getDescriptor());
      assertEquals("1.0", loaded.getVersion());
      assertEquals("revision description for version 1.0", loaded.getDescription());
      assertEquals(RSRevisionStatus.EDIT, loaded.getStatus());
      assertEquals("998", loaded.getContent().getDataLocator());
      assertEquals(2, loaded.getContent().getTxformPages().size());
      assertEquals("page1", loaded.getContent().getTxformPages().get(0).getName());
      assertEquals("210mm", loaded.getContent().getTxformPages().get(0).getWidth());
      assertEquals(4, loaded.getContent().getTxformPages().get(0).getExtensionPoints().size());
      assertEquals("extPoint1:1", loaded.getContent().getTxformPages().get(0).getExtensionPoints().get(0).getName());
      // The stored first area of page 1 has y 10mm, the same value createTxformPages would compute
      // for i=1, j=1.
      assertEquals("10mm", loaded.getContent().getTxformPages().get(0).getExtensionPoints().get(0).getContent().getY());

      // An unknown ID yields null rather than an exception.
      loaded = this.service.getByID("777");
      assertEquals(null, loaded);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testGetByTXForm()
  {
    try
    {
      List<RSRevision<RSTXFormContent>> loadedRevs = null;
      RSRevision<RSTXFormContent> loaded = null;

      // Txform 20 holds exactly one revision, the one with ID 200.
      loadedRevs = this.service.getByTXForm("20");
      assertEquals(1, loadedRevs.size());
      loaded = loadedRevs.get(0);
      assertEquals("200", loaded.getID());
      assertEquals("20", loaded.getDescriptor());
      assertEquals("1.0", loaded.getVersion());
      assertEquals("revision description for version 1.0", loaded.getDescription());
      assertEquals(RSRevisionStatus.EDIT, loaded.getStatus());
      assertEquals("998", loaded.getContent().getDataLocator());

      loadedRevs = this.service.getByTXForm("13");
      // A txform without revisions gives an empty list, not null.
      assertEquals(0, loadedRevs.size());
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testCopy()
  {
  }

  public void testUpdate()
  {
    try
    {
      RSRevision<RSTXFormContent> revision, updated;

      revision = new RSRevision<RSTXFormContent>();
      // ID 220 must exist in the dataset, because update targets an existing record.
      revision.setID("220");
      revision.setDescriptor("xxx");
      revision.setVersion("yyy");
      revision.setDescription("new desc");
      revision.setStatus(RSRevisionStatus.DEPRECATED);
      RSProperties properties = new RSProperties();
      properties.put("xxxxx", "yyyyy");
      properties.put("aaaaa", "bbbbb");
      revision.setProperties(properties);
      RSTXFormContent content = new RSTXFormContent();
      content.setDataLocator("132");
      // Five pages with six areas each replace the stored pages; only the first page's area count
      // is checked.
      content.setTxformPages(createTxformPages(5, 6));

      revision.setContent(content);

      updated = this.service.update(revision);
      assertEquals(revision.getID(), updated.getID());
      // Descriptor, version and status must keep their stored values, so each differs from the
      // submitted one.
      assertFalse(revision.getDescriptor().equals(updated.getDescriptor()));
      assertFalse(revision.getVersion().equals(updated.getVersion()));
      assertFalse(revision.getStatus().equals(updated.getStatus()));
      assertEquals(revision.getDescription(), updated.getDescription());
      assertEquals(revision.getProperties().size(), updated.getProperties().size());
      assertEquals("132", updated.getContent().getDataLocator());
      assertEquals(5, updated.getContent().getTxformPages().size());
      assertEquals(6, updated.getContent().getTxformPages().get(0).getExtensionPoints().size());

      // test for non existent id
      revision.setID("777");
      try
      {
        updated = this.service.update(revision);
        fail();
      }
      catch (RSException epected)
      {}
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
