/*
 * Smoke test that builds the storage Spring context directly and calls getByID("bla"); it passes
 * as long as no exception is thrown.
 */
package de.welreren.rs.storage;

import de.welreren.rs.storage.api.service.StorageService;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class StorageTest extends TestCase {
	protected String[] springConfig = new String[] { "de/welreren/rs/core/spring/core.dev.xml","de/welreren/rs/storage/spring/storage.xml" };
	protected ClassPathXmlApplicationContext ctx;
	protected StorageService service;

	@Override
	public void setUp() throws Exception {
		// Set before the context is created, so anything read from system properties while it is
		// built sees derby.
		System.setProperty("rs.server.dao","derby");
		this.ctx = new ClassPathXmlApplicationContext(springConfig);
		this.service = (StorageService)this.ctx.getBean("storageService");
	}

	@Override
	public void tearDown() throws Exception {
		this.ctx.close();
	}

	public void test () throws Exception {
		this.service.getByID("bla");
	}
}
