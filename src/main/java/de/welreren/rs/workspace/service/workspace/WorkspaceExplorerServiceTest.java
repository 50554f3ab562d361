/*
 * Starts a full Spring context from the listed XML files and fetches the bean named
 * workspaceExplorerService. It then calls the bean's two read methods and checks that each
 * returned object carries the requested ID. setUp starts the system-properties helper before the
 * context is built, and tearDown closes the context before stopping the helper.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.dev.SystemPropertiesHelper;
import de.welreren.rs.workspace.api.workspace.WorkspaceExplorerService;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Tests the workspace explorer service.
 */
public class WorkspaceExplorerServiceTest extends TestCase {
	/**
	 * All files are loaded together into one context; the camel file chosen here is the disabled
	 * variant.
	 */
	private String[] springConfig = {
			"de/welreren/rs/core/spring/ds.local.xml",
			"de/welreren/rs/core/spring/dao.mysql.xml",
			"de/welreren/rs/core/spring/system.xml",
			"de/welreren/rs/core/spring/service.dev.xml",
			"de/welreren/rs/core/spring/quartz.xml",
			"de/welreren/rs/core/spring/properties.dev.xml",
			"de/welreren/rs/core/spring/camel.dev.disabled.xml",  // <- DISABLED
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/bin/spring/bin.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/common/lock/spring/lock.xml",
			"de/welreren/rs/workspace/spring/workspace.xml" 
	};
	
	private WorkspaceExplorerService service;
	private ClassPathXmlApplicationContext ctx;
	private SystemPropertiesHelper helper = new SystemPropertiesHelper();

	private String[] getSpringConfig() { return springConfig; }

	@Override
	public void setUp() throws Exception {
		// Runs before the context is created so that whatever the helper sets is already in place
		// while the beans are built.
		helper.start();
		ctx = new ClassPathXmlApplicationContext(getSpringConfig());
		service = (WorkspaceExplorerService) ctx.getBean("workspaceExplorerService");
	}

	@Override
	public void tearDown() throws Exception {
		service = null;
		// Errors from closing the context are swallowed so that the helper below is still stopped.
		if (ctx != null) { try {ctx.close();} catch (Throwable t) {} }
		ctx = null;
		helper.stop();
		// JUnit 3 builds a new TestCase instance for each test method, so every test gets a fresh
		// helper from the field initialiser.
		helper = null;
	}
	
	public void testUsageGraph() {
		try {
			String id = "19065";
			RSEntityUsageGraph<? extends RSEntity> graph = 
					service.getUsageGraphByID(id);
			
			assertEquals(id, graph.getObject().getID());
			
		} catch (Throwable t) {
	    // Any Throwable, assertion failures included, is printed and then turned into a fail
	    // carrying its message.
	    t.printStackTrace();
	    fail(t.getMessage()); 
    }
	}

	public void testNavigationStructure() {
		try {
			String id = "1037";
			RSEntityNavigationStructure<? extends RSEntity> structure = 
					service.getNavigationStructure(id);
			// Passes only if a structure comes back and its object's ID equals the requested
			// "1037".
			assertEquals(id, structure.getObject().getID());
			
		} catch (Throwable t) {
	    t.printStackTrace();
	    fail(t.getMessage()); 
    }
	}
}
