/*
 * Exercises the plain production-bundle service bean without logging anyone in. It uses the same
 * database and runtime fixture as the secured test, plus the protocol configuration and dataset.
 * setUp takes the service and the job monitor from the Spring context and rebuilds runtime from
 * runtime/A.zip; tearDown clears both references and the unpacked directories. The tests read
 * bundles by ID, schema and schema revision, expect create to be refused, and check which fields
 * update takes over.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSHistoryRecord;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.production.ProductionBundleService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductionBundleServiceTest extends AbstractDBTest {

    /**
     * When true, tearDown deletes the unpacked directories under runtime; false leaves them after
     * the run.
     */
    private static final boolean CLEAN_STORAGE = true;

    protected String[] springConfig = new String[] { "de/welreren/rs/core/spring/core.dev.xml",
            "de/welreren/rs/protocol/spring/protocol.xml",
            "de/welreren/rs/job/spring/job.xml",
            "de/welreren/rs/storage/spring/storage.xml",
            "de/welreren/rs/auth/spring/auth.xml",
            "de/welreren/rs/workspace/spring/workspace.xml", };

    protected ProductionBundleService service;
    protected ProductionBundleJobMonitor monitor;

    @Override
    protected String[] getSpringConfig() {
        return springConfig;
    }

    @Override
    protected List<String> getDBXmls() {
        // Dataset files for the fixture. The ../ paths resolve against the working directory, so
        // the sibling rs.* module directories must be next to it.
        List<String> xmls = new ArrayList<>();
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
        this.service = (ProductionBundleService) this.ctx.getBean("productionBundleService");
        this.monitor = (ProductionBundleJobMonitor) this.ctx.getBean("productionBundleJobMonitor");
        // Removes every subdirectory of runtime except .svn before unpacking, so the fixture
        // starts fresh. runtime must exist, or listFiles returns null.
        for (File next : new File("runtime").listFiles()) {
            if (next.isDirectory() && !next.getName().equals(".svn"))
                Files.delete(next);
        }
        ZipUtil.unzip(new File("runtime/A.zip"), new File("runtime"));
    }

    @Override
    public void tearDown() throws Exception {
        this.service = null;
        this.monitor = null;
        super.tearDown();
        // Cleanup after the base teardown, sparing .svn and plain files such as A.zip.
        if (CLEAN_STORAGE) {
            for (File next : new File("runtime").listFiles()) {
                if (next.isDirectory() && !next.getName().equals(".svn"))
                    Files.delete(next);
            }

        }

    }

    /**
     * create called with "300" must throw, and an exception of any type counts as the expected
     * outcome.
     */
    public void testCreate() {
        try {
            try {
                this.service.create("300", "test");
                fail();
            } catch (Exception e) {
                // expected
            }
        } catch (Throwable t) {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

    public void testGetByID() {
        try {
            // Without a login, the service returns bundle 500 with the same values that the
            // secured test checks as rs.
            RSProductionBundle bundle = this.service.getByID("500");
            assertEquals(RSProductionBundleStatus.REJECTED, bundle.getStatus());
            assertEquals(1, bundle.getHistory().size());
            assertEquals("UPDATE", ((RSHistoryRecord) bundle.getHistory().get(0)).getAction());
            assertEquals("30", bundle.getSchema());
            assertEquals("300", bundle.getSchemaRevision());
            assertEquals("20", bundle.getTxform());
            assertEquals("200", bundle.getTxformRevision());
            assertEquals(null, bundle.getDataLocator());
            assertEquals(0, bundle.getProperties().size());
        } catch (Throwable t) {
            // The trace is printed first because fail carries only the message.
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

    public void testGetBySchema() {
        try {
            List<RSProductionBundle> bundles = this.service.getBySchema("30");
            // Three bundles are expected for schema 30; only the first one's fields are checked.
            assertEquals(3, bundles.size());
            assertEquals(RSProductionBundleStatus.REJECTED, bundles.get(0).getStatus());
            assertEquals("30", bundles.get(0).getSchema());
            assertEquals("300", bundles.get(0).getSchemaRevision());
            assertEquals("20", bundles.get(0).getTxform());
            assertEquals("200", bundles.get(0).getTxformRevision());
            assertEquals(null, bundles.get(0).getDataLocator());
            assertEquals(0, bundles.get(0).getProperties().size());
        } catch (Throwable t) {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

    public void testGetBySchemaRevision() {
        try {
            List<RSProductionBundle> bundles = this.service.getBySchemaRevision("300");
            // Two bundles are expected for revision 300, one fewer than for schema 30 above.
            assertEquals(2, bundles.size());
            assertEquals(RSProductionBundleStatus.REJECTED, bundles.get(0).getStatus());
            assertEquals("30", bundles.get(0).getSchema());
            assertEquals("300", bundles.get(0).getSchemaRevision());
            assertEquals("20", bundles.get(0).getTxform());
            assertEquals("200", bundles.get(0).getTxformRevision());
            assertEquals(null, bundles.get(0).getDataLocator());
            assertEquals(0, bundles.get(0).getProperties().size());
        } catch (Throwable t) {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

    /**
     * Only checks that the call completes; the result is not inspected.
     */
    public void testGetProductiveBySchema() {
        try {
            this.service.getProductiveBySchema("30");
        } catch (Throwable t) {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

    /**
     * Same update as in the secured test: every field is changed and x=y is added. The asserts
     * expect the stored status, schema, transform and null data locator to stay and the property
     * count to become 1.
     */
    public void testUpdate() {
        try {
            RSProductionBundle myBundle = new RSProductionBundle();
            myBundle.setID("500");
            myBundle.setStatus(RSProductionBundleStatus.PRODUCTION);
            myBundle.setSchema("111");
            myBundle.setSchemaRevision("111");
            myBundle.setTxform("111");
            myBundle.setTxformRevision("111");
            myBundle.setDataLocator("111");
            RSProperties properties = new RSProperties();
            properties.put("x", "y");
            myBundle.setProperties(properties);
            RSProductionBundle bundle = this.service.update(myBundle, "test update");
            assertEquals(RSProductionBundleStatus.REJECTED, bundle.getStatus());
            assertEquals("30", bundle.getSchema());
            assertEquals("300", bundle.getSchemaRevision());
            assertEquals("20", bundle.getTxform());
            assertEquals("200", bundle.getTxformRevision());
            assertEquals(null, bundle.getDataLocator());
            assertEquals(1, bundle.getProperties().size());
        } catch (Throwable t) {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

}
