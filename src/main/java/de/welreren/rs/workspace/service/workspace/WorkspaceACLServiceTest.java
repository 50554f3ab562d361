/*
 * Database-backed tests for the workspace ACL service bean, loaded from a Spring context built
 * from the listed configuration files. The tables are filled from the dataset XMLs returned by
 * getDBXmls. setUp fetches the "workspaceACLService" bean after the base setup, and tearDown drops
 * the reference before the base teardown. The tests cover create, lookup by ID and update. Each
 * catches any Throwable and fails with its message, while calls expected to be rejected are
 * wrapped so that an RSException counts as success.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceAccessRule;
import de.welreren.rs.workspace.api.RSWorkspaceUserGroup;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkspaceACLServiceTest extends AbstractDBTest{

	//attributes
	protected String[] springConfig = {	"de/welreren/rs/core/spring/core.dev.xml",
										"de/welreren/rs/protocol/spring/protocol.xml",
										"de/welreren/rs/job/spring/job.xml",
										"de/welreren/rs/storage/spring/storage.xml",
										"de/welreren/rs/auth/spring/auth.xml",
										"de/welreren/rs/workspace/spring/workspace.xml"};
	/**
	 * Assigned in setUp from the Spring context and cleared in tearDown, so it is only valid while
	 * a test runs.
	 */
	protected WorkspaceACLService service = null;

    //AbstractDBTest
    @Override
    protected String[] getSpringConfig() { return springConfig;}
    @Override
    protected List<String> getDBXmls() {
            // The paths are relative, so they resolve against the working directory of the test
            // run; the ACL dataset comes last, after the workspace data it refers to.
            List<String> xmls = new ArrayList<String>();
            xmls.add("../rs.core/etc/derby/dataset.core.xml");
            xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
            xmls.add("../rs.job/etc/derby/dataset.job.xml");
            xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
            xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
            xmls.add("etc/derby/dataset.workspace.xml");
            xmls.add("etc/derby/dataset.ws.acl.xml");
            return xmls;
    }

    @Override
    public void setUp() throws Exception {
            super.setUp();
            // The bean is cast to the plain service interface, so the tests call whatever
            // implementation the workspace Spring configuration wires under that name.
            service = (WorkspaceACLService)ctx.getBean("workspaceACLService");
    }

    @Override
    public void tearDown() throws Exception {
            service = null;
            super.tearDown();
    }
	
	/* Test-Methoden */  
	
	//Test-Methoden - create
	public void testCreate(){
		try{
			// The new ACL carries ID "xxx" for workspace "3"; the ID is expected to be replaced on
			// create.
			RSWorkspaceACL acl = new RSWorkspaceACL();
			acl.setID("xxx");
			acl.setWorkspace("3");
			// Seven user IDs, "400" to "406", which the later assertion compares by count.
			Set<String> users = new HashSet<String>();
			users.add("400");
			users.add("401");
			users.add("402");
			users.add("403");
			users.add("404");
			users.add("405");
			users.add("406");
			acl.setUsers(users);
			// The group "wsadmin" contains user "402"; the rules below list "wsadmin" as a user,
			// which is the same string as the group name.
			acl.addUserGroup((new RSWorkspaceUserGroup()).name("wsadmin").description("ws-admin-group").addUser("402"));
			
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/ws").type("grant").addUser("wsadmin").addAction("read").addAction("update"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/pb/*").type("grant").addUser("wsadmin").addAction("read").addAction("update").addAction("test").addAction("production"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/pb/*").type("grant").addUser("403").addAction("read").addAction("update").addAction("test"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/pb/*").type("grant").addUser("404").addAction("read").addAction("production"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/pb/*").type("grant").addUser("405").addAction("read").addAction("update"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/pb/*").type("grant").addUser("406").addAction("read"));

			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/sr/*").type("grant").addUser("wsadmin").addAction("read").addAction("update").addAction("create").addAction("production"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/sr/*").type("grant").addUser("404").addAction("read").addAction("production"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/sr/*").type("grant").addUser("405").addAction("read").addAction("update").addAction("create"));
			
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/s/*").type("grant").addUser("wsadmin").addAction("read").addAction("update").addAction("create"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/s/*").type("grant").addUser("404").addAction("read"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/s/*").type("grant").addUser("405").addAction("read").addAction("update").addAction("create"));
			
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/txr/*").type("grant").addUser("wsadmin").addAction("read").addAction("update").addAction("create").addAction("test").addAction("production"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/txr/*").type("grant").addUser("403").addAction("read").addAction("test"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/txr/*").type("grant").addUser("404").addAction("read").addAction("production"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/txr/*").type("grant").addUser("405").addAction("read").addAction("update").addAction("create"));
			
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/tx/*").type("grant").addUser("wsadmin").addAction("read").addAction("update").addAction("create"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/tx/*").type("grant").addUser("404").addAction("read"));
			acl.addAccessRule((new RSWorkspaceAccessRule()).path("/tx/*").type("grant").addUser("405").addAction("read").addAction("update").addAction("create"));
			
			RSWorkspaceACL created = service.create(acl);
			// Create must assign its own ID, so the stored ID differs from "xxx" while workspace
			// and user count (7) stay the same.
			assertFalse(acl.getID().equals(created.getID()));
			assertEquals(acl.getWorkspace(),created.getWorkspace());
			assertEquals(acl.getUsers().size(),created.getUsers().size());
			
			try{
				// Creating the same object a second time is expected to throw RSException;
				// reaching fail() means it did not.
				created = service.create(acl);
				fail();
			}catch(RSException ex){
				//erwartet
			}
		}catch(Throwable t){
			// Any unexpected error prints its trace and then fails the test with the error's
			// message.
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
	//getByID
	public void testGetByID(){
		try{
			// ACL "150" from the dataset is expected to have workspace "1", 6 users, 1 user group
			// and 19 access rules.
			RSWorkspaceACL loaded = service.getByID("150");
			assertEquals("150",loaded.getID());
			assertEquals("1",loaded.getWorkspace());
			assertEquals(6,loaded.getUsers().size());
			assertEquals(1, loaded.getUserGroups().size());
			assertEquals(19,loaded.getAccessRules().size());
			// An unknown ID "160" must return null rather than throw.
			loaded = service.getByID("160");
			assertEquals(null,loaded);
		}catch(Throwable t){
			t.printStackTrace();
			fail(t.getMessage());
		}
	}	
	
	//update
	public void testUpdate(){
		try{
			// Update of ACL "150" with empty users, rules and groups and no workspace set; the
			// result still reports workspace "1", so the stored workspace is kept.
			RSWorkspaceACL acl = new RSWorkspaceACL();
			acl.setID("150");
			Set<String> users = new HashSet<String>();
			acl.setUsers(users);
			acl.setAccessRules(new ArrayList<RSWorkspaceAccessRule>());
			acl.setUserGroups(new ArrayList<RSWorkspaceUserGroup>());
			RSWorkspaceACL updated = service.update(acl);
			assertTrue(acl.getID().equals(updated.getID()));
			assertEquals("1",updated.getWorkspace());
			assertEquals(0,updated.getUsers().size());
			
			try{
				// Updating a non-existent ID is expected to throw RSException.
				acl.setID("14134134");
				updated = service.update(acl);
				fail();
			}catch(RSException ex){
				//erwartet
			}
			
			try{
				// Back on the existing ID but with the single user ID "11123123", the update is
				// expected to throw RSException.
				acl.setID("150");
				users = new HashSet<String>();
				users.add("11123123");
				acl.setUsers(users);
				updated = service.update(acl);
				fail();
			}catch(RSException ex){
				//erwartet
			}
		}catch(Throwable t){
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
}
