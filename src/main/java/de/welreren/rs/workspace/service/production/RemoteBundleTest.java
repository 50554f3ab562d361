/*
 * Calls a ProductionBundleService taken from a Spring configuration of its own instead of the
 * shared database test base. setUp builds a fresh context for every test, fetches the service and
 * the authentication service, and authenticates a fixed username and password token. It then
 * stores the result in the SecurityContextHolder, so the service calls run under that identity.
 * tearDown closes the context. The single test calls setProductiveScheduler for two identifiers
 * about a second apart.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.workspace.api.production.ProductionBundleService;

import java.util.Date;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class RemoteBundleTest extends TestCase {

	protected String [] springConfig = new String [] {
		"de/welreren/rs/workspace/service/production/bundle.remote.xml"
	};

	protected ClassPathXmlApplicationContext ctx;

	protected ProductionBundleService service;
	
	@Override
	public void setUp() throws Exception {
		// A new context per test means every test starts with freshly created beans, which
		// tearDown then releases.
		ctx = new ClassPathXmlApplicationContext(springConfig);
		service = (ProductionBundleService)ctx.getBean("productionBundleService");
	
		AuthenticationService authService = (AuthenticationService) ctx.getBean("authenticationService");
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken("rs", "rs");
		// BadCredentialsException is wrapped in a plain Exception with a short message, so a
		// failed login shows up as a setup error; other exceptions from authenticate propagate
		// unchanged.
		try {
			RSAuthenticationToken auth = authService.authenticate(token);			
			// The authenticated token is put into the security context of the current thread,
			// where the service calls below run.
			SecurityContextHolder.getContext().setAuthentication(auth);
		} catch (BadCredentialsException e) {
			throw new Exception("bad credentials", e);
		}
	}

	@Override
	public void tearDown() throws Exception {
		service = null;
		ctx.close();
		ctx = null;
	}
	
	
	public void testSetProductiveScheduler() {
		try {
			service.setProductiveScheduler("1008", new Date(), null);
			// The pause means the Date passed in the second call is at least one second later than
			// the first.
			Thread.sleep(1000);
			service.setProductiveScheduler("504", new Date(), null);
		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

}
