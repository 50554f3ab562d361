/*
 * Database-backed test of the remote TXForm service. It loads Spring contexts for core, protocol,
 * job, storage, auth and workspace, seeds the database from each module's dataset, and checks
 * workspace listing against that seed data.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.txform.TXFormServiceRemote;

import java.util.ArrayList;
import java.util.List;

public class TXFormServiceRemoteTest extends AbstractDBTest {

	/**
	 * Spring configuration files for all modules the workspace service needs; getSpringConfig
	 * hands this list to the base test.
	 */
	protected String[] springConfig = new String[] {
			"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml"
	};
	
	protected TXFormServiceRemote service;
	
	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	/**
	 * Dataset paths, in the same module order as the Spring configuration; most are relative to
	 * sibling module directories.
	 */
	@Override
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

	@Override
	public void setUp() throws Exception {
		super.setUp();
		service = (TXFormServiceRemote) ctx.getBean("txformServiceRemote");
	}

	@Override
	public void tearDown() throws Exception {
		service = null;
		super.tearDown();
	}
	
	/**
	 * Expects workspace "1" to hold exactly one active form, ID "20", with two properties and its
	 * workspace attached as "PF1".
	 */
	public void testGetByWorkspace() {
		try {
			RSEntityRemote<List<RSTXForm>> entity = service.getByWorkspace("1");
			List<RSTXForm> loadedForms = entity.getObject();
			assertEquals(1, loadedForms.size());
			RSTXForm loaded = loadedForms.get(0);
			assertEquals("20", loaded.getID());
			assertEquals("1", loaded.getWorkspace());
			assertTrue(entity.contains(loaded.getWorkspace()));
			assertEquals("PF1", ((RSWorkspace) entity.get(loaded.getWorkspace())).getName());
			assertEquals("FORM1", loaded.getName());
			assertEquals("Form1 is very important tx-form", loaded.getDescription());
			assertEquals(2, loaded.getProperties().size());
			// Workspace "3" has no active forms in the seed data, so the result is an empty list.
			entity = service.getByWorkspace("3");
			loadedForms = entity.getObject();
			assertEquals(0, loadedForms.size());
		}
		catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
}
