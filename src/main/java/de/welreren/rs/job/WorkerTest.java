/*
 * Runs a real RSWorker against the workerService and keepAliveService beans, using the same Spring
 * and dataset setup as the job service test. The worker gets the single capability that accepts
 * every job, and the test thread then waits for the worker thread to end.
 */
package de.welreren.rs.job;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.RSWorker;
import de.welreren.rs.job.api.worker.RSWorkerCapability;
import de.welreren.rs.job.api.worker.RSWorkerCapabilityAll;
import de.welreren.rs.job.api.worker.WorkerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkerTest extends AbstractDBTest {

	protected String[]springConfig = new String[] {
		"de/welreren/rs/core/spring/core.dev.xml",
		"de/welreren/rs/job/spring/job.xml"
	};
	
	protected WorkerService workerService;
	protected KeepAliveService keepAliveService;
	
	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	@Override
	protected List<String> getDBXmls() {
		List<String> xmls = new ArrayList<String>();
		xmls.add("../rs.core/etc/derby/dataset.core.xml");
		xmls.add("etc/derby/dataset.job.xml");
		return xmls;
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		workerService = (WorkerService)ctx.getBean("workerService");
		keepAliveService = (KeepAliveService)ctx.getBean("keepAliveService");
	}

	@Override
	public void tearDown() throws Exception {
		workerService = null;
		keepAliveService = null;
		super.tearDown();
	}

	public void test() {

		try {
			Set<RSWorkerCapability> capabilities = new HashSet<RSWorkerCapability>();
			capabilities.add(new RSWorkerCapabilityAll());
			RSWorker worker = new RSWorker(capabilities, workerService, keepAliveService);
			worker.start();
			// Nothing here calls worker.stop(), so this loop returns only when the worker thread
			// ends by itself, for example after a throwable escapes its loop.
			while(worker.isAlive()) {
				Thread.sleep(1000L);
			}
		} catch(Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
}
