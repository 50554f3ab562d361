/*
 * Load test for the storage client. It stores the same file 11000 times, each time waiting for the
 * transfer, committing and reading the item back, and then deletes the items through
 * StorageService. The delete loop relies on the stored items having received consecutive IDs
 * starting at 1001. Any exception in either loop rolls back the current writer, ignoring rollback
 * errors, and fails the test.
 */
package de.welreren.rs.storage;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.storage.api.client.StorageReader;
import de.welreren.rs.storage.api.client.StorageReaderFactory;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.client.StorageWriterFactory;
import de.welreren.rs.storage.api.service.StorageService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BigReadWriteTest extends AbstractDBTest {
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

	public void test () {
		StorageWriter writer = null;
		StorageReader reader = null;
		File file = new File("runtime","test.txt");
		int iMax = 11000;
		
		for (int i = 1; i <= iMax; i++) {
			try {
				writer = writerFactory.getWriter(null);
				String item = writer.store(file);
				// Polls every 200 ms until the upload is done, calling protract() on each pass
				// while the transfer is still running.
				while (!writer.isTransferred()) {
					writer.protract();
					Thread.sleep(200);
				}			
				writer.commit(new Properties());
				reader = readerFactory.getReader(item);
				// Waits in 200 ms steps until the reader reports data, and only then calls load().
				while (!reader.isDataAvailable()) {
					Thread.sleep(200);
				}
				File loadedFile = reader.load();
				// Each round checks that the loaded file exists and that the reader reports the
				// original name test.txt.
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
				// Maps the loop index to an item ID: i = 1 gives "1001" and i = 11000 gives
				// "12000".
				String id = String.valueOf(1000 + i);
				service.delete(id);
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
	}

} // BigReadWriteTest
