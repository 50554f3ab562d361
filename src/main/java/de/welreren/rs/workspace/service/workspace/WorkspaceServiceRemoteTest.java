/*
 * Tests the remote workspace service against a database filled from XML datasets, logging in
 * programmatically before each test. setUp lets the base class build the context, fetches the
 * workspaceServiceRemote bean and then authenticates user rs. That puts a token in
 * SecurityContextHolder for the service's security check to find. testGetByUser then reads one
 * user's workspaces and checks counts that depend on the loaded datasets.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.workspace.api.RSWorkspaceUser;
import de.welreren.rs.workspace.api.workspace.WorkspaceServiceRemote;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class WorkspaceServiceRemoteTest extends AbstractDBTest {
	/**
	 * Context files handed to the base class through getSpringConfig.
	 */
	protected String[] springConfig = {
			"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml"
	};
	
	protected WorkspaceServiceRemote service;
	
	@Override
	protected String[] getSpringConfig() { return springConfig; }

	@Override
	protected List<String> getDBXmls() {
		// Dataset files in load order, core first and workspace last. Every path except the last
		// points into a sibling module's directory.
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
	 * Since we are in a non-web scenario, we have to perform a programmatic security context
	 * authentication here for the given user!
	 * @throws Exception
	 */
  private void authUser(String aUser) throws Exception {
  	AuthenticationService authService = (AuthenticationService) 
  			ctx.getBean("authenticationService");
  	// The given name is used as both username and password. Only the authentication returned by
  	// the service is stored in the security context, not this input token.
  	Authentication auth = new UsernamePasswordAuthenticationToken(aUser, aUser);
  	try {
	    auth = authService.authenticate((UsernamePasswordAuthenticationToken) auth);
	    SecurityContextHolder.getContext().setAuthentication(auth);
  	} catch (BadCredentialsException e) {
  		// The BadCredentialsException is rewrapped as a checked Exception, so a failed login makes
  		// setUp throw.
  		throw new Exception("bad credentials", e);
  	}
  }
  
  @Override
	public void setUp() throws Exception {
  	// ctx comes from the base class, so super.setUp must run before the bean lookup.
  	super.setUp();
		service = (WorkspaceServiceRemote) ctx.getBean("workspaceServiceRemote");
		// From here on, calls to the service pass its role check only if the stored authentication
		// is an RSAuthenticationToken carrying ROLE_RS_USER.
		authUser("rs");
  }

  @Override
	public void tearDown() throws Exception {
		service = null;
		super.tearDown();
  }

	public void testGetByUser() {
		try {
			RSEntityRemote<RSWorkspaceUser> user = service.getWorkspaceUser("test.user@example.com");
			// Expects two workspaces for this user and two properties on the first one; both
			// numbers come from the dataset contents.
			assertEquals(2, user.getObject().getWorkspaces().size());
			assertEquals(2, user.getObject().getWorkspaces().get(0).getProperties().size());

		} catch (Throwable t) {
	    t.printStackTrace();
	    fail(t.getMessage()); 
    }		
	}
}
