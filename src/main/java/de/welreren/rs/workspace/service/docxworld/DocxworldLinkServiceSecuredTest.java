/*
 * Sets up a database-backed test of the secured link service. A Spring context is built from the
 * listed configuration files, and the database is seeded from the listed dataset files. setUp then
 * takes the bean named docxworldLinkServiceSecured from that context. authUser logs a user in
 * through the authentication service, so that later calls on the test thread run as that user.
 */
package de.welreren.rs.workspace.service.docxworld;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class DocxworldLinkServiceSecuredTest extends AbstractDBTest {

    /**
     * Same modules as the unsecured test, though job comes before bin here; the array goes to the
     * base class unchanged.
     */
    protected String[] springConfig = new String[]{
        "de/welreren/rs/core/spring/core.dev.xml",
        "de/welreren/rs/protocol/spring/protocol.xml",
        "de/welreren/rs/job/spring/job.xml",
        "de/welreren/rs/bin/spring/bin.xml",
        "de/welreren/common/lock/spring/lock.xml",
        "de/welreren/rs/storage/spring/storage.xml",
        "de/welreren/rs/auth/spring/auth.xml",
        "de/welreren/rs/workspace/spring/workspace.xml",};

    protected DocxworldLinkService service;

    public DocxworldLinkServiceSecuredTest() {
    }

    @Override
    protected String[] getSpringConfig() {
        return springConfig;
    }

    @Override
    protected List<String> getDBXmls() {
        // Paths are relative to the working directory: sibling modules' datasets are reached
        // through ../, and this module's workspace dataset comes last.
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
        // ctx is read only after super.setUp() has run.
        service = (DocxworldLinkService) ctx.getBean("docxworldLinkServiceSecured");
    }

    @Override
    public void tearDown() throws Exception {
        service = null;
        super.tearDown();
    }

    private void authUser(String aUser) throws Exception {
        AuthenticationService authService = (AuthenticationService) ctx.getBean("authenticationService");

        // The user name is passed as both principal and password.
        UsernamePasswordAuthenticationToken upat =
                new UsernamePasswordAuthenticationToken(aUser, aUser);

        try {
            Authentication auth = authService.authenticate(upat);
            // Stores the authenticated result in the current thread's Spring Security context, so
            // later calls on this thread run as this user.
            SecurityContextHolder.getContext().setAuthentication(auth);
        } catch (BadCredentialsException e) {
            // A rejected login is rethrown as a plain Exception, with the cause kept.
            throw new Exception("bad credentials", e);
        }
    }

}
