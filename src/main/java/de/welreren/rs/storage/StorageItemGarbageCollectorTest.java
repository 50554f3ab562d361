/*
 * Checks that the storage item garbage collector removes expired items but keeps protracted ones.
 * Items 123, 124, 998 and 999 are expected to exist from the loaded datasets. With a 1000 ms
 * expiry, the collector runs once, the test waits 2000 ms, protracts 998 and runs the collector
 * again.
 */
package de.welreren.rs.storage;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.storage.api.service.StorageItemMonitorService;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.service.StorageItemGarbageCollector;

import java.util.ArrayList;
import java.util.List;

public class StorageItemGarbageCollectorTest extends AbstractDBTest {
	protected String[] springConfig = new String[] { "de/welreren/rs/core/spring/core.dev.xml","de/welreren/rs/storage/spring/storage.xml" };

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
		
		// die Quartz bean instantiieren
		this.ctx.getBean("quartzFactory");
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCollector() {
		try {
			StorageItemGarbageCollector     collector = (StorageItemGarbageCollector)ctx.getBean("storageItemGarbageCollector");
			StorageService                  storageService = (StorageService)ctx.getBean("storageService");
			StorageItemMonitorService       monitorService = (StorageItemMonitorService)ctx.getBean("storageItemMonitorService");
			
			assertTrue(storageService.getByID("123") != null);
			assertTrue(storageService.getByID("124") != null);
			assertTrue(storageService.getByID("998") != null);
			assertTrue(storageService.getByID("999") != null);
			// The 2000 ms sleep below is twice this 1000 ms expiry, so before the second run all
			// four items have gone longer than the expiry, and only 998 is refreshed by protract.
			collector.setExpireTime(1000L);
			collector.run();
			Thread.sleep(2000L);
			monitorService.protract("998");
			collector.run();

			// After the second run only 998, protracted just before it, must remain.
			assertTrue(storageService.getByID("123") == null);
			assertTrue(storageService.getByID("124") == null);
			assertTrue(storageService.getByID("998") != null);
			assertTrue(storageService.getByID("999") == null);
		}
		catch (Throwable t) {
			t.printStackTrace();
			fail();
		}
	}
}
