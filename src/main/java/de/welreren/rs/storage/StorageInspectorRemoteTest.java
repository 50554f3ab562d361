/*
 * Exercises a StorageInspector obtained from storage.remote.xml rather than through the database
 * test base, so each test creates and closes its own Spring context. Both tests trigger an
 * asynchronous job, poll once per second for the newest record until it belongs to that job, and
 * print its fields. Any Throwable fails the test with its message.
 */
package de.welreren.rs.storage;

import de.welreren.rs.storage.api.StorageGCRecord;
import de.welreren.rs.storage.api.StorageInfoRecord;
import de.welreren.rs.storage.api.service.StorageInspector;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class StorageInspectorRemoteTest extends TestCase {
	protected String[] springConfig = new String[] { "de/welreren/rs/storage/storage.remote.xml" };
	protected ClassPathXmlApplicationContext ctx;
	protected StorageInspector service;

	@Override
	public void setUp() throws Exception {
		this.ctx = new ClassPathXmlApplicationContext(springConfig);
		this.service = (StorageInspector)this.ctx.getBean("storageInspector");
	}

	@Override
	public void tearDown() throws Exception {
		this.service = null;
		this.ctx.close();
		this.ctx = null;		
	}

	public void testInfo() {
		try {
			StorageInfoRecord record = null;
			String requestID = service.scheduleInfoUpdate();
			
			// Loops until a record exists whose ID matches the one returned by scheduleInfoUpdate,
			// skipping any older record.
			while (record == null || !record.getID().equals(requestID)) {
				Thread.sleep(1000);
				record = service.getLastStorageInfoRecord();
			}
			
			System.out.println(record.getTime());
			System.out.println(record.getSize());
			System.out.println(record.getItems());
			
			for (String bucket : record.getBuckets().keySet()) {
				System.out.println(bucket);
				System.out.println(record.getBucketWorkDir(bucket));
				System.out.println(record.getBucketSize(bucket));
				System.out.println(record.getBucketItems(bucket));
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testGC() {
		try {
			String lastID = null;
			StorageGCRecord record = service.getLastStorageGCRecord();
			if (record != null) {
				lastID = record.getID();
			}
			service.scheduleGC();
			// The ID seen before scheduling marks old results. With no earlier record, lastID is
			// null and the first record that appears ends the wait; otherwise the loop waits for a
			// different ID.
			while ((record == null) || record.getID().equals(lastID)) {
				Thread.sleep(1000);
				record = service.getLastStorageGCRecord();
			}
			
			System.out.println(record.getTime());
			System.out.println(record.getSize());
			System.out.println(record.getItems());
		}
		catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}				
	}	
} // StorageInspectorRemoteTest
