/*
 * Integration test that builds a Spring context from the two MySQL XML configs, takes the DAO and
 * transaction manager beans from it, and inserts a monitor row while holding an exclusive lock
 * inside a serializable transaction. setUp builds a fresh context before each test method and
 * tearDown closes it afterwards, so no bean state carries over between tests.
 */
package de.welreren.rs.storage;

import de.welreren.rs.storage.api.StorageItemMonitor;
import de.welreren.rs.storage.service.StorageItemDAO;
import de.welreren.rs.storage.service.StorageItemMonitorDAO;

import java.util.Date;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class MySQLDAOTest extends TestCase {
	protected String[] springConfig = new String[] { "de/welreren/rs/core/spring/ds.mysql.xml","de/welreren/rs/storage/spring/dao.mysql.xml" };
	private	ClassPathXmlApplicationContext ctx;
	protected StorageItemDAO storageDAO;
	protected StorageItemMonitorDAO monitorDAO;
	private	AbstractPlatformTransactionManager txManager;

	/**
	 * setUp reads the config list through this method, so a subclass can override it to load
	 * different XML files.
	 */
	protected String[] getSpringConfig() {
		return springConfig;
	}
	
	@Override
	public void setUp() throws Exception {
		this.ctx = new ClassPathXmlApplicationContext(this.getSpringConfig());
		this.storageDAO = (StorageItemDAO)ctx.getBean("storageItemDAO");
		this.monitorDAO = (StorageItemMonitorDAO)ctx.getBean("storageItemMonitorDAO");
		this.txManager = (AbstractPlatformTransactionManager)ctx.getBean("transactionManager");
	}

	@Override
	public void tearDown() throws Exception {
		this.monitorDAO = null;
		this.storageDAO = null;
		this.txManager = null;
		// Closing the context shuts down its beans, such as the data source, before the reference
		// is dropped.
		this.ctx.close();
		this.ctx = null;
	}
	
	/**
	 * Inserts a monitor while holding the exclusive lock inside its own serializable transaction.
	 */
	public void test () throws Exception {
		//
		// TEST TRANSACTION LOCK
		//
		
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// REQUIRES_NEW starts a fresh transaction, so the lock is held until the commit or
		// rollback below.
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(false);
		// The returned status identifies this transaction and must be passed to the commit or
		// rollback below.
		TransactionStatus status = txManager.getTransaction(def);
		try {
			// The lock is taken before the insert so that the insert runs under it.
			this.monitorDAO.getExclusiveLock();

			StorageItemMonitor monitor = new StorageItemMonitor();
			monitor.setID("1237");
			monitor.setCreated(new Date());
			monitor.setUpdated(new Date());
			monitor.setGeneration(100);
			monitorDAO.insert(monitor);
			txManager.commit(status);
		}
		catch (Throwable t) {
			txManager.rollback(status);
			// Wrapping any Throwable in an Exception makes the test fail after the rollback.
			throw new Exception(t);
		}		
	}

}
