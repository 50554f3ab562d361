/*
 * Prints a StorageItemMonitor after adding entries one second apart, including a repeated "a:10".
 * It also checks that a link built from two nulls can be printed. Neither test asserts anything.
 */
package de.welreren.rs.storage;

import de.welreren.rs.storage.api.StorageItemMonitor;

import junit.framework.TestCase;

public class StorageItemMonitorTest extends TestCase {

	public void testTrace () throws Exception {
		StorageItemMonitor m = new StorageItemMonitor();
		
		m.setID("monitor");
		m.add("a:10");
		Thread.sleep(1000);
		m.add("b:20");
		Thread.sleep(1000);
		m.add("c:30");
		Thread.sleep(1000);
		m.add("d:40");
		Thread.sleep(1000);
		m.add("a:10");
		Thread.sleep(1000);
		m.add("e:10");
		Thread.sleep(1000);
		m.add("f:10");

		System.out.println(m);
	}

	public void testNullValues () {
		StorageItemMonitor.StorageItemLink link = new StorageItemMonitor.StorageItemLink(null, null);
		System.out.println(link);
	}
	
}
