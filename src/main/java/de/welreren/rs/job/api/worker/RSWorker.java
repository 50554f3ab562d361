/*
 * Runs a polling loop on its own thread that asks the WorkerService for jobs matching its
 * capabilities. start launches the thread, which calls setUp, then runs doRun until stop sets
 * stopMe, then calls tearDown. Each returned job is handled by doWork between keepAliveService.add
 * and remove. When no job comes back, the loop sleeps for the response's hint; after any exception
 * it sleeps 15 seconds before retrying. Subclasses hook in through the protected doWork, setUp,
 * tearDown and getName.
 */
package de.welreren.rs.job.api.worker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RSWorker implements Runnable {

	protected Log log = LogFactory.getLog(getClass());
	/**
	 * Declared volatile so a stop() call from another thread is seen by the worker thread. It is
	 * checked at the top of the loop and in each step of doSleep.
	 */
	protected volatile boolean stopMe;
	protected Thread thread;
	
	protected final WorkerService workerService;
	protected final KeepAliveService keepAliveService;
	protected final Set<RSWorkerCapability> capabilities;
	
	public RSWorker(
		Set<RSWorkerCapability> aCapabilities, 
		WorkerService aWorkerService, 
		KeepAliveService aKeepAliveService
	) {
		if(aCapabilities == null || aCapabilities.isEmpty()) {
			throw new RuntimeException("no capabilities -> no worker");
		} else if(aWorkerService == null) {
			throw new RuntimeException("no worker-service -> no worker");
		} else if(aKeepAliveService == null) {
			throw new RuntimeException("no keep-alive-service -> no worker");
		}
		// Copied into a new set, so later changes to the caller's set do not alter what this
		// worker requests.
		capabilities = new HashSet<RSWorkerCapability>(aCapabilities);
		workerService = aWorkerService;
		keepAliveService = aKeepAliveService;
	}

	/**
	 * thread is set here and never cleared, so a second start throws even after the worker has
	 * stopped.
	 */
	public synchronized void start() throws Exception {
		if(thread != null) {
			throw new RuntimeException("already started");
		}
		thread = new Thread(this);
		thread.setName(getName() + "@" + thread.hashCode());
		stopMe = false;
		thread.start();
		log.info("started");
	}
	
	public synchronized void stop() {
		stopMe = true;
		log.info("stop signal received");
	}

	public boolean isAlive() {
		if(thread != null && thread.isAlive()) {
			return true;
		}
		return false;
	}
	
	public String getName() {
		return "rs-worker";
	}
	
	@Override
	public void run() {
		try {
			setUp();
			doRun();
		} catch(Throwable t) {
			log.error(t.getMessage(), t);
		} finally {
			tearDown();
		}		
	}
	
	protected void tearDown() {
		log.info("stopped");
	}
	
	protected void doWork(RSWorkResponse aResponse) throws Exception {
		/* TODO do some work */
		long MAX = 1000;
		
		Thread.sleep(MAX);
		{
			keepAliveService.protract(aResponse.job.getID());
		}
		
		Thread.sleep(MAX);
		{
			/* terminate the job without result properties */
			workerService.terminate(aResponse.job.getID(), null);
		}
		
	}
	
	/**
	 * Sleeps in 500 ms steps and checks stopMe between them, so a stop takes effect within about
	 * half a second. For example, 1200 ms runs three steps (1200, 700, 200) and sleeps 1500 ms in
	 * total.
	 */
	protected void doSleep(long aTime) throws InterruptedException {
		while(aTime > 0L && !stopMe) {
			Thread.sleep(500L);
			aTime = aTime - 500L;
		}	
	}
	
	protected void doRun() throws Exception {		
		while(!stopMe) {
			try {
				RSWorkRequest request = new RSWorkRequest(getName(), capabilities);
				RSWorkResponse response = workerService.getWork(request);
				if(response.job != null) {
					if(log.isDebugEnabled()) {
						log.debug("new job for me -> [" + response.job.getID() + "]");
					}
					try {
						keepAliveService.add(response.job.getID());
						this.doWork(response);
					} finally {
						// Keep-alive is removed even when doWork throws, so a failed job is no
						// longer kept alive.
						keepAliveService.remove(response.job.getID());
					}
				} else {
					// Clamps the hint to at least 1000 ms, so a response sleep of 0 still waits
					// one second.
					long sleepTime = Math.max(1000L, response.sleep);
					if(log.isDebugEnabled()) {
						log.debug("no work -> sleeping for " + sleepTime + " ms");
					}
					doSleep(sleepTime);
				}
			} catch(Exception e) {
				log.error(e.getMessage(), e);
				/* TODO: this is not nice -> can be improved */
				log.info("recovering from error -> sleeping for 15 sec");
				doSleep(15000L);
			}
		}
	}
	
	/**
	 * Logs the capability labels joined by commas, for example "started: all".
	 */
	protected void setUp() throws Exception {
		StringBuffer sb = new StringBuffer();

		Iterator<RSWorkerCapability> it = capabilities.iterator();
		while(it.hasNext()) {
			RSWorkerCapability next = it.next();
			sb.append(next.correllation);
			if(it.hasNext()) {
				sb.append(", ");
			}			
		}
		
		log.info("started: " + sb.toString());
	}
	
}
