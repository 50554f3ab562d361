/*
 * Stores runtime/test.txt once through a writer from the storage writer factory, polling until the
 * transfer completes and then committing. A failure prints the trace, attempts a rollback whose
 * own exceptions are swallowed, and fails the test. Afterwards every subdirectory under runtime
 * except .svn is deleted, while plain files such as test.txt are left in place.
 */
package de.welreren.rs.storage;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.client.StorageWriterFactory;
import de.welreren.rs.storage.api.service.StorageService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SimpleStorageWriteTest extends AbstractDBTest {
	protected String[]	springConfig = 
			new String[] { 
					"de/welreren/rs/core/spring/core.dev.xml",
					"de/welreren/rs/storage/spring/storage.xml" };
	protected StorageWriterFactory writerFactory;
	protected StorageService service;
	
	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	@Override
	protected List<String> getDBXmls() {
		List<String> xmls = new ArrayList<String>(); 
		xmls.add("../rs.core/etc/derby/dataset.core.xml");
		xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
		return xmls;
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		this.writerFactory = (StorageWriterFactory)this.ctx.getBean("storageWriterFactory");
		this.service = (StorageService)this.ctx.getBean("storageService");
	}

	@Override
	public void tearDown() throws Exception {
		this.writerFactory = null;
		super.tearDown();
	}

	public void test () {
		StorageWriter writer = null;
		File file = new File("runtime","test.txt");
		
		try {
			writer = writerFactory.getWriter(null);
			writer.store(file);
			while (!writer.isTransferred()) {
				writer.protract();
				Thread.sleep(200);
			}			
			writer.commit(new Properties());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// writer stays null when getWriter itself throws, so in that case no rollback is
			// tried.
			if (writer != null) {
				try {
					writer.rollback();
				}
				catch (Exception ignore) {}
			}
			fail();
		}

		//
		// CLEANUP
		//
		
		for (File next : new File("runtime").listFiles()) {
			if (next.isDirectory() && !next.getName().equals(".svn")) {
				Files.delete(next);
			}
		}
	}
}
