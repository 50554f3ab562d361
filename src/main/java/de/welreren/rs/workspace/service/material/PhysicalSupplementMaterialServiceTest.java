/*
 * Integration tests for the physical supplement material service, run against a database loaded
 * from the listed dataset files and a Spring context built from the listed configurations. setUp
 * fetches the service bean by name before each test, and tearDown drops it. testCreate checks that
 * create copies the caller's fields but assigns its own ID, then expects a repeated create and a
 * create in another workspace to fail. testGetByID checks one dataset row field by field.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSMaterialDimension;
import de.welreren.rs.workspace.api.RSMaterialWeight;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.api.material.PhysicalSupplementMaterialService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhysicalSupplementMaterialServiceTest extends AbstractDBTest {

	protected String[] springConfig = {
			"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml"
			};

	protected PhysicalSupplementMaterialService service;

	@Override
	protected String[] getSpringConfig () {
		return springConfig;
	}

	@Override
	protected List <String> getDBXmls () {
		// The paths are relative to the working directory. The core, protocol, job, storage and
		// auth datasets come from sibling modules, and the workspace dataset comes from this
		// module.
		List <String> dbXmls = new ArrayList <String> ();
		dbXmls.add ("../rs.core/etc/derby/dataset.core.xml");
		dbXmls.add ("../rs.protocol/etc/derby/dataset.protocol.xml");
		dbXmls.add ("../rs.job/etc/derby/dataset.job.xml");
		dbXmls.add ("../rs.storage/etc/derby/dataset.storage.xml");
		dbXmls.add ("../rs.auth/etc/derby/dataset.auth.xml");
		dbXmls.add ("etc/derby/dataset.workspace.xml");
		return dbXmls;
	}
	
	public void setUp() throws Exception {
		super.setUp ();
		// The bean name decides which implementation the tests exercise; the cast only requires
		// that it implements PhysicalSupplementMaterialService.
		service = (PhysicalSupplementMaterialService) ctx.getBean ("physicalSupplementMaterialService");
	}

	public void tearDown() throws Exception {
		service = null;
		super.tearDown ();
	}
	
	public void testCreate () {
		try {
			RSPhysicalSupplementMaterial material = new RSPhysicalSupplementMaterial ();
			
			// This ID is expected to be replaced, as the first assertion after create checks.
			material.setID ("xxx");
			material.setWorkspace ("1");
			material.setName ("xxy");
			material.setDescription ("desc");
			
			Map <String, String> properties = new HashMap <String, String> ();
			properties.put ("x", "y");
			properties.put ("a", "b");
			material.setProperties (properties);
			material.setPreviewLocator ("123");

			RSMaterialDimension dim = new RSMaterialDimension ();
			dim.setWidth ("1");
			dim.setHeight ("1");
			dim.setThickness ("0.1");
			material.setDimension (dim);
			
			RSMaterialWeight weight = new RSMaterialWeight ();
			weight.setValue ("1");
			material.setWeight (weight);

			// --- Create
			RSPhysicalSupplementMaterial created = service.create (material);
			
			assertFalse (material.getID ().equals (created.getID ()));
			assertEquals (material.getWorkspace (), created.getWorkspace ());
			assertEquals (material.getName (), created.getName ());
			assertEquals (material.getDescription (), created.getDescription ());
			// The properties map is compared only by size, which is 2 here.
			assertEquals (material.getProperties ().size (), created.getProperties ().size ());
			assertEquals (material.getPreviewLocator (), created.getPreviewLocator ());
			assertEquals (material.getDimension ().getWidth (), created.getDimension ().getWidth ());
			assertEquals (material.getDimension ().getHeight (), created.getDimension ().getHeight ());
			assertEquals (material.getDimension ().getThickness (), created.getDimension ().getThickness ());
			assertEquals (material.getWeight ().getValue (), created.getWeight ().getValue ());
			
			// --- Double name
			try {
				// The name and workspace are the same as those of the material just stored, so a
				// second create is expected to throw an RSException; any other outcome reaches
				// fail().
				created = service.create (material);
				fail ();
			} catch (RSException e) {}
			
			// --- Unknown workspace
			material.setWorkspace ("3");
			try {
				// Workspace "3" is expected not to exist in the loaded datasets.
				created = service.create (material);
				fail ();
			} catch (RSException e) {}
			
		} catch (Throwable t) {
			// Any throwable, including an assertion failure, ends the test through fail with its
			// message after the stack trace is printed.
			t.printStackTrace ();
			fail (t.getMessage ());
		}
	}

	public void testGetByID () {
		try {
			// Expects material "850" from the workspace dataset, with two properties, a 1 x 1 x
			// 0.1 dimension and a weight of 1.
			RSPhysicalSupplementMaterial loaded = service.getByID ("850");
			assertEquals ("850", loaded.getID ());
			assertEquals ("1", loaded.getWorkspace ());
			assertEquals ("PHYSICAL_SUPPLEMENT_MATERIAL1", loaded.getName ());
			assertEquals ("999", loaded.getPreviewLocator ());
			assertEquals ("PHYSICAL SUPPLEMENT MATERIAL 1", loaded.getDescription ());
			assertEquals (2, loaded.getProperties ().size ());
			assertEquals ("1", loaded.getDimension ().getWidth ());
			assertEquals ("1", loaded.getDimension ().getHeight ());
			assertEquals ("0.1", loaded.getDimension ().getThickness ());
			assertEquals ("1", loaded.getWeight ().getValue ());
			
			// An ID with no stored physical supplement material must yield null rather than an
			// exception.
			loaded = service.getByID ("3");
			assertEquals (null, loaded);
			
		} catch (Throwable t) {
			t.printStackTrace ();
			fail (t.getMessage ());
		}
	}
}
