/*
 * Updates item 998 in bucket A to file name 1.zip and size 1024 via StorageService. The base class
 * is given the core and storage dataset files for the database.
 */
package de.welreren.rs.storage;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;

import java.util.ArrayList;
import java.util.List;

public class StorageUpdateTest extends AbstractDBTest {

	protected String[]	springConfig = 
			new String[] { 
					"de/welreren/rs/core/spring/core.dev.xml",
					"de/welreren/rs/storage/spring/storage.xml" };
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
		// The service bean is read from ctx only after super.setUp() has run.
		this.service = (StorageService)this.ctx.getBean("storageService");
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	public void test() {
		try {
			StorageItem item = new StorageItem();
			item.setID("998");
			item.setBucket("A");
			item.setFileName("1.zip");
			item.setFileSize(1024);
			// No assertion follows: the test passes unless update throws, in which case the trace
			// is printed and fail() is called.
			service.update(item);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			fail();
		}
		
	}
}
