/*
 * Integration tests that build a Spring context from the listed configs and seed a Derby database
 * from dataset XMLs, then exercise the bean named "txformService". The assertions depend on the
 * seed data: form 20 in workspace 1, named FORM1, with two properties, and no form 3 or 13 and no
 * workspace 3. Each test catches any Throwable, prints it and calls fail, so an unexpected
 * exception becomes a test failure.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.txform.TXFormService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TXFormServiceTest extends AbstractDBTest {

	/**
	 * Handed to the base class through getSpringConfig.
	 */
	protected String[] springConfig = new String[] {
			"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml" };
	
	protected TXFormService service;

	protected String[] getSpringConfig() {
		return this.springConfig;
	}
	
	/**
	 * Paths are relative to the working directory. The first five point into sibling module
	 * directories and the workspace dataset is local, so the tests must run from this module's
	 * root.
	 */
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
	
	public TXFormServiceTest() {
		super();
	}
	
	public void setUp() throws Exception {
		super.setUp();
		// Looked up by bean name, so the test exercises whatever implementation the workspace
		// config wires under "txformService".
		this.service = (TXFormService)this.ctx.getBean("txformService");
	}
		
	public void tearDown() throws Exception {
		this.service = null;
		super.tearDown();
	}

	public void testCreate() {
		try {
			RSTXForm txform = new RSTXForm();
			txform.setID("xxx"); // muss ignoriert werden...
			txform.setWorkspace("1");
			txform.setName("xxy");
			txform.setDescription("desc");
			Map<String,String> properties = new HashMap<String,String>();
			properties.put("x", "y"); properties.put("a", "b");
			txform.setProperties(properties);
			RSTXForm created = this.service.create(txform);
			// Passes only if create assigned a new ID instead of keeping "xxx".
			assertFalse(txform.getID().equals(created.getID()));
			assertEquals(txform.getWorkspace(), created.getWorkspace());
			assertEquals(txform.getName(), created.getName());
			assertEquals(txform.getDescription(), created.getDescription());
			// Only the number of properties is compared, not their keys or values.
			assertEquals(txform.getProperties().size(), created.getProperties().size());

			// doppelten Namen...
			try {
				// Reusing the same form with the same name and workspace must throw RSException.
				// If it does not, fail() throws, and the outer Throwable catch turns that into a
				// second failure.
				created = this.service.create(txform);
				fail();
			} catch(RSException e) {				
			}
			// unbekannter Workspace...
			txform.setWorkspace("3");
			try {
				// Workspace "3" is absent from the seed data, so create must throw.
				created = this.service.create(txform);
				fail();
			} catch(RSException e) {				
			}
		} catch(Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testGetByID() {
		try {
			RSTXForm loaded = this.service.getByID("20");
			assertEquals("20", loaded.getID());
			assertEquals("1", loaded.getWorkspace());
			assertEquals("FORM1", loaded.getName());
			assertEquals("Form1 is very important tx-form", loaded.getDescription());
			assertEquals(2, loaded.getProperties().size());

			// An unknown ID yields null rather than an exception.
			loaded = this.service.getByID("3");
			assertEquals(null, loaded);

		} catch(Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
	public void testGetByWorkspace() {
		try {
			List<RSTXForm> loadedForms = this.service.getByWorkspace("1");
			assertEquals(1, loadedForms.size());
			RSTXForm loaded = loadedForms.get(0);
			assertEquals("20", loaded.getID());
			assertEquals("1", loaded.getWorkspace());
			assertEquals("FORM1", loaded.getName());
			assertEquals("Form1 is very important tx-form", loaded.getDescription());
			assertEquals(2, loaded.getProperties().size());
			
			// An unknown workspace yields an empty list rather than an exception.
			loadedForms = this.service.getByWorkspace("3");
			assertEquals(0, loadedForms.size());
		} catch(Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testDelete() {
		try {
			this.service.delete("20");
			RSTXForm loaded = this.service.getByID("20");
			assertEquals(null, loaded);

			// Form 13 is not seeded, so deleting it must not throw, and the lookup still returns
			// null.
			this.service.delete("13");
			loaded = this.service.getByID("13");
			assertEquals(null, loaded);

		} catch(Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
	public void testUpdate() {
		try {
			RSTXForm txform = new RSTXForm();
			txform.setID("20");
			txform.setWorkspace("1");
			txform.setName("zzy");
			txform.setDescription("zz desc");
			Map<String,String> properties = new HashMap<String,String>();
			properties.put("x", "xxx"); properties.put("a", "aaa"); properties.put("c", "ccc");
			txform.setProperties(properties);
			// Updates seeded form 20 with three properties in place of its two.
			RSTXForm updated = this.service.update(txform);
			assertEquals(txform.getID(), updated.getID());
			assertEquals(txform.getWorkspace(), updated.getWorkspace());
			assertEquals(txform.getName(), updated.getName());
			assertEquals(txform.getDescription(), updated.getDescription());
			assertEquals(txform.getProperties().size(), updated.getProperties().size());

			// unbekannte ID...
			txform.setID("13");
			try {
				// ID "13" is not seeded, so update must throw RSException.
				updated = this.service.update(txform);
				fail();
			} catch(RSException e) {				
			}
			
			// unbekannter Workspace: Workspace wird ignoriert, d.h. bleibt unverändert...
			txform.setID("20");
			txform.setWorkspace("13");
			updated = this.service.update(txform);
			// Holds because the returned form keeps workspace "1" while the input says "13".
			assertFalse(txform.getWorkspace().equals(updated.getWorkspace()));

		} catch(Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}


}
