/*
 * Checks the secured production-bundle service bean by logging in as different users and expecting
 * each call either to succeed or to throw. setUp takes the bean from the Spring context and
 * rebuilds the runtime directory from runtime/A.zip, and tearDown clears that directory again.
 * authUser replaces the current Spring Security authentication, so every service call after it
 * runs as the user last passed in. getByID must work for all five users, while update and the
 * switch methods are allowed only for some of them.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.auth.api.security.AuthenticationService;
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

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class ProductionBundleServiceSecuredTest extends AbstractDBTest {

    /**
     * When true, tearDown also deletes the unpacked directories under runtime; setting it to false
     * leaves them on disk after the run.
     */
    private static final boolean CLEAN_STORAGE = true;

    /**
     * Spring configuration resources handed to the base class through getSpringConfig; unlike the
     * unsecured test, this set has no protocol configuration.
     */
    protected String[] springConfig = new String[] {"de/welreren/rs/core/spring/core.dev.xml",
            "de/welreren/rs/job/spring/job.xml", "de/welreren/rs/storage/spring/storage.xml",
            "de/welreren/rs/auth/spring/auth.xml", "de/welreren/rs/workspace/spring/workspace.xml", };

    protected ProductionBundleService service;

    @Override
    protected String[] getSpringConfig() {
        return springConfig;
    }

    @Override
    protected List<String> getDBXmls() {
        // Dataset files for the database fixture. The ../ paths resolve against the working
        // directory, so the rs.core, rs.job, rs.storage and rs.auth directories must sit next to
        // the current one.
        List<String> xmls = new ArrayList<>();
        xmls.add("../rs.core/etc/derby/dataset.core.xml");
        xmls.add("../rs.job/etc/derby/dataset.job.xml");
        xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
        xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
        xmls.add("etc/derby/dataset.workspace.xml");
        return xmls;
    }

    @Override
    public void setUp() throws Exception {
        // Runs the base setup before anything here touches ctx.
        super.setUp();
        this.service = (ProductionBundleService) this.ctx.getBean("productionBundleServiceSecured");
        // Deletes every subdirectory of runtime except .svn, so leftovers from a previous run
        // cannot leak into this one, while plain files such as A.zip stay. runtime must exist,
        // because listFiles returns null otherwise and the loop would throw.
        for (File next : new File("runtime").listFiles()) {
            if (next.isDirectory() && !next.getName().equals(".svn"))
                Files.delete(next);
        }
        // Unpacks the storage fixture only after the cleanup, so each test starts from the same
        // content.
        ZipUtil.unzip(new File("runtime/A.zip"), new File("runtime"));
    }

    @Override
    public void tearDown() throws Exception {
        this.service = null;
        super.tearDown();
        // Cleanup runs after the base teardown and, as in setUp, spares .svn and plain files.
        if (CLEAN_STORAGE) {
            for (File next : new File("runtime").listFiles()) {
                if (next.isDirectory() && !next.getName().equals(".svn"))
                    Files.delete(next);
            }

        }

    }

    /**
     * Logs in with the user name also used as password and stores the returned authentication in
     * the security context of the current thread, where the secured service finds it. A
     * BadCredentialsException is wrapped in a checked Exception, which callers' catch blocks
     * handle like any other failure.
     */
    private void authUser(String aUser) throws Exception {
        AuthenticationService authService = (AuthenticationService) this.ctx.getBean("authenticationService");
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(aUser, aUser);
        try {
            SecurityContextHolder.getContext().setAuthentication(authService.authenticate(auth));
        } catch (BadCredentialsException e) {
            throw new Exception("bad credentials", e);

        }
    }

    /**
     * Reads bundle 500 as rs and checks its fields against the fixture, then reads it once as each
     * other user. An exception from any of those reads reaches the outer catch and fails the test.
     */
    public void testGetByID() {
        try {
            this.authUser("rs");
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

            this.authUser("qa");
            this.service.getByID("500");

            this.authUser("ma");
            this.service.getByID("500");

            this.authUser("ed");
            this.service.getByID("500");

            this.authUser("dy");
            this.service.getByID("500");

        } catch (Throwable t) {
            // The trace is printed first because fail keeps only the message.
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

    /**
     * Three bundles are expected for schema 30, and the first one returned must carry the same
     * values that testGetByID checks for bundle 500.
     */
    public void testGetBySchema() {
        try {
            this.authUser("rs");
            List<RSProductionBundle> bundles = this.service.getBySchema("30");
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

    /**
     * The test expects two bundles for revision 300, one fewer than for schema 30 in
     * testGetBySchema.
     */
    public void testGetBySchemaRevision() {
        try {
            this.authUser("rs");
            List<RSProductionBundle> bundles = this.service.getBySchemaRevision("300");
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
     * Sends bundle 500 with every field changed and the property x=y added. The asserts expect
     * status, schema, transform and data locator to keep their stored values and only the
     * properties to be taken over. After that, qa and ed must be able to repeat the update, while
     * ma and dy must be refused.
     */
    public void testUpdate() {
        try {
            this.authUser("rs");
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

            this.authUser("qa");
            this.service.update(myBundle, "test update");

            this.authUser("ed");
            this.service.update(myBundle, "test update");

            // Any Exception counts as the refusal; reaching fail() means the call went through.
            try {
                this.authUser("ma");
                this.service.update(myBundle, "test update");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("dy");
                this.service.update(myBundle, "test update");
                fail();
            } catch (Exception e) {
                // expected;
            }

        } catch (Throwable t) {
            t.printStackTrace();
            fail(t.getMessage());
        }
    }

    /**
     * Walks bundle 503 through NEW, SCHEDULED, GENERATING, GENERATED, TEST, ACCEPTED, PRODUCTION
     * and ERROR, and checks at each step which users may make it. The order must stay as written,
     * because in ProductionBundleWorkFlow each of these targets is legal only from the status the
     * previous step reached. Refused attempts are made while 503 is still in the source status of
     * a legal transition, so their failure cannot come from the transition map alone.
     */
    public void testSwitch() {

        try {
            this.authUser("rs");
            // switch from new to scheduled
            this.service.switchToScheduled("503", "123", "test switch");

            this.authUser("ed");
            // editor can switch to generating
            this.service.switchToGenerating("503", "123", "test switch");

            try {
                this.authUser("ma");
                // manager cannot switch to generated
                this.service.switchToGenerated("503", "123", "123", null, "test switch");
                fail();
            } catch (Exception e) {
                // expected
            }

            try {
                this.authUser("dy");
                // dynamic cannot switch to generated
                this.service.switchToGenerated("503", "123", "123", null, "test switch");
                fail();
            } catch (Exception e) {
                // expected
            }

            // ma and dy were refused this step just above, and qa now must succeed, moving 503 to
            // GENERATED.
            this.authUser("qa");
            // qa-manager can switch to generated
            this.service.switchToGenerated("503", "123", "123", null, "test switch");

            try {
                this.authUser("ma");
                // manager cannot switch to test
                this.service.switchToTest("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("dy");
                // dynamic cannot switch to test
                this.service.switchToTest("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected
            }

            try {
                this.authUser("ed");
                // editor cannot switch to test
                this.service.switchToTest("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            this.authUser("qa");
            // qa can switch to test
            this.service.switchToTest("503", "test switch");

            try {
                this.authUser("ed");
                // editor cannot switch to accepted
                this.service.switchToAccepted("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("ma");
                // manager cannot switch to accepted
                this.service.switchToAccepted("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("dy");
                // dynamic cannot switch to accepted
                this.service.switchToAccepted("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected
            }

            this.authUser("qa");
            // qa-manager can switch to accepted
            this.service.switchToAccepted("503", "test switch");

            // Bundle 504 reverses the outcome seen for 503: qa, allowed to accept 503, is refused
            // here, and ma, refused for 503, may accept 504. The check therefore depends on the
            // bundle as well as on the user.
            try {
                this.authUser("ed");
                // editor cannot switch other bundle to accepted
                this.service.switchToAccepted("504", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("qa");
                // qa-manager cannot switch other bundle to accepted
                this.service.switchToAccepted("504", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("dy");
                // dynamic cannot switch to accepted
                this.service.switchToAccepted("504", "test switch");
                fail();
            } catch (Exception e) {
                // expected
            }

            this.authUser("ma");
            // manager can switch other bundle to accepted
            this.service.switchToAccepted("504", "test switch");

            try {
                this.authUser("ed");
                // editor cannot switch to production
                this.service.switchToProduction("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("qa");
                // qa-manager cannot switch to production
                this.service.switchToProduction("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("dy");
                // dynamic cannot switch to production
                this.service.switchToProduction("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected
            }

            // ACCEPTED to PRODUCTION and then PRODUCTION to ERROR are both in the transition map,
            // and ma is the only user these steps expect to succeed.
            this.authUser("ma");
            // manager can switch to production
            this.service.switchToProduction("503", "test switch");

            try {
                this.authUser("ed");
                // editor cannot switch to error
                this.service.switchToError("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("qa");
                // qa-manager cannot switch to error
                this.service.switchToError("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected;
            }

            try {
                this.authUser("dy");
                // dynamic cannot switch to error
                this.service.switchToError("503", "test switch");
                fail();
            } catch (Exception e) {
                // expected
            }

            this.authUser("ma");
            // manager can switch to error
            this.service.switchToError("503", "test switch");

        } catch (Throwable t) {
            // Any unexpected throwable, including a failed assert, ends here and is turned into a
            // test failure with its message.
            t.printStackTrace();
            fail(t.getMessage());
        }

    }
}
