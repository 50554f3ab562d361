/*
 * Runs the plain docxworldLinkService bean against a database seeded from the listed dataset
 * files, without any login. It checks that getByID returns the seeded link with its contract and
 * schema, and null for an ID the test expects to be absent.
 */
package de.welreren.rs.workspace.service.docxworld;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;

import java.util.ArrayList;
import java.util.List;

public class DocxworldLinkServiceTest extends AbstractDBTest {

    protected String[] springConfig = new String[]{
        "de/welreren/rs/core/spring/core.dev.xml",
        "de/welreren/rs/protocol/spring/protocol.xml",
        "de/welreren/rs/bin/spring/bin.xml",
        "de/welreren/common/lock/spring/lock.xml",
        "de/welreren/rs/job/spring/job.xml",
        "de/welreren/rs/storage/spring/storage.xml",
        "de/welreren/rs/auth/spring/auth.xml",
        "de/welreren/rs/workspace/spring/workspace.xml"};

    protected DocxworldLinkService service;

    public DocxworldLinkServiceTest() {
    }

    @Override
    protected String[] getSpringConfig() {
        return springConfig;
    }

    @Override
    protected List<String> getDBXmls() {
        List<String> xmls = new ArrayList<String>();

        xmls.add("../rs.core/etc/derby/dataset.core.xml");
        xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
        xmls.add("../rs.bin/etc/derby/dataset.bin.xml");
        xmls.add("../rs.lock/etc/derby/dataset.lock.xml");
        xmls.add("../rs.job/etc/derby/dataset.job.xml");
        xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
        xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
        xmls.add("etc/derby/dataset.workspace.xml");

        return xmls;
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // This is the unsecured bean, unlike the secured test's, so no user is set up before the
        // calls.
        service = (DocxworldLinkService) ctx.getBean("docxworldLinkService");
    }

    @Override
    public void tearDown() throws Exception {
        service = null;
        super.tearDown();
    }

    /**
     * Any Throwable, failed assertions included, is caught, printed and turned into fail with the
     * same message. A null first result therefore surfaces as a failure from the
     * NullPointerException.
     */
    public void testGetByID() {
        try {

            RSDocxworldLink loaded = service.getByID("800");
            // The expected ID, contract and schema values come from the seeded workspace dataset.
            assertEquals("800", loaded.getID());
            assertEquals("123", loaded.getContract());
            assertEquals("30", loaded.getSchema());

            loaded = service.getByID("803");
            // An ID with no matching link yields null, not an exception.
            assertEquals(null, loaded);

        } catch (Throwable t) {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }
}
