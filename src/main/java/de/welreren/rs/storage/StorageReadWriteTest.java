/*
 * Round-trip test for the storage client with 50 items: each round stores runtime/test.txt, waits
 * for the transfer, commits, then reads the item back and checks the file and its name. The items
 * are then deleted by IDs rebuilt from the loop index. Finally, subdirectories under runtime other
 * than .svn are removed. Any exception rolls back the current writer, ignoring rollback errors,
 * and fails the test.
 */
package de.welreren.rs.storage;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.storage.api.client.StorageReader;
import de.welreren.rs.storage.api.client.StorageReaderFactory;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.client.StorageWriterFactory;
import de.welreren.rs.storage.api.service.StorageService;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StorageReadWriteTest extends AbstractDBTest {
	protected String[]	springConfig = 
			new String[] { 
					"de/welreren/rs/core/spring/core.dev.xml",
					"de/welreren/rs/storage/spring/storage.xml" };
	protected StorageWriterFactory		writerFactory;
	protected StorageReaderFactory		readerFactory;
	protected StorageService			service;
	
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
		this.readerFactory = (StorageReaderFactory)this.ctx.getBean("storageReaderFactory");
		this.service = (StorageService)this.ctx.getBean("storageService");
	}

	@Override
	public void tearDown() throws Exception {
		this.writerFactory = null;
		this.readerFactory = null;
		super.tearDown();
	}

	/**
	 * Pads to at least two digits using the default-locale NumberFormat: 5 becomes "05" and 50
	 * stays "50".
	 */
	private String getNormID(int aInt) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(2);
		return nf.format(aInt);
	}

	public void test () {
		StorageWriter writer = null;
		StorageReader reader = null;
		File file = new File("runtime","test.txt");
		int iMax = 50;
		
		for (int i = 1; i <= iMax; i++) {
			try {
				writer = writerFactory.getWriter(null);
				String item = writer.store(file);
				// Polls in 200 ms steps, calling protract() on each pass until the writer reports
				// the transfer done.
				while (!writer.isTransferred()) {
					writer.protract();
					Thread.sleep(200);
				}			
				writer.commit(new Properties());
				reader = readerFactory.getReader(item);
				while (!reader.isDataAvailable()) {
					Thread.sleep(200);
				}
				File loadedFile = reader.load();
				assertTrue(loadedFile.exists());
				assertEquals("test.txt",reader.getFileName());
			}
			catch (Exception ex) {
				ex.printStackTrace();
				if (writer != null) {
					try {
						writer.rollback();
					}
					catch (Exception ignore) {}
				}
				fail();
			}
		}

		for (int i = 1; i <= iMax; i++) {
			try {
				// Assumes the 50 stored items received IDs 1001 to 1050: i = 5 gives "10" + "05" =
				// "1005".
				service.delete("10"+getNormID(i));
			}
			catch (Exception ex) {
				ex.printStackTrace();
				if (writer != null) {
					try {
						writer.rollback();
					}
					catch (Exception ignore) {}
				}
				fail();
			}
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
