/*
 * Pool of processes waiting on AKI job status. add and remove keep two maps under the object's
 * lock: items by process ID, and spool ID to process ID. run snapshots the items and queries them
 * in batches by destination IP through AKIJobQueryService. Each result goes to the callback with
 * the item looked up by its spool ID. start must be called before add, remove or run because it
 * creates the maps, and stop empties them.
 */
package com.welreren.oms.invoker.service.worker.process.aki;

import com.welreren.oms.aki.AKIJobQueryResult;
import com.welreren.oms.aki.AKIJobQueryService;
import com.welreren.oms.invoker.service.process.client.RuntimeProcessEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AKIJobQueryPoolServiceImpl implements AKIJobQueryPoolService {
	private Log log = LogFactory.getLog("eoms.invoker.worker.aki.query-pool-service");

	private AKIJobQueryService queryService;
	private AKIJobQueryPoolServiceCallback resultCallback;

	private Map<Long, AKIJobQueryPoolItem> items;
	/**
	 * This is the reverse index used by findByNtSpoolID; remove clears its entry using the stored
	 * item's spool ID.
	 */
	private Map<String, Long> ntSpoolIDMap;

	public void setQueryService(AKIJobQueryService aQueryService) {
		this.queryService = aQueryService;
	}

	public void setResultCallback(AKIJobQueryPoolServiceCallback aResultCallback) {
		this.resultCallback = aResultCallback;
	}

	public void start() throws Exception {
		synchronized (this) {
			this.items = new HashMap<Long, AKIJobQueryPoolItem>();
			this.ntSpoolIDMap = new HashMap<String, Long>();
		}
	}

	public void stop() {
		synchronized (this) {
			this.items.clear();
			this.ntSpoolIDMap.clear();
		}
	}

	public void add(com.welreren.oms.invoker.service.process.Process aProcess, RuntimeProcessEnvironment aRuntime, String aNTSpoolID, String aDestinationIP) {
		synchronized (this) {
			// Adding a process ID that is already present replaces its item.
			this.items.put(aProcess.getID(), new AKIJobQueryPoolItem(aProcess, aRuntime, aNTSpoolID, aDestinationIP));
			this.ntSpoolIDMap.put(aNTSpoolID, aProcess.getID());
		}
	}

	public void remove(com.welreren.oms.invoker.service.process.Process aProcess) {
		synchronized (this) {
			AKIJobQueryPoolItem item = this.items.remove(aProcess.getID());
			if (item != null) {
				this.ntSpoolIDMap.remove(item.getNtSpoolID());
			}
		}
	}

	public AKIJobQueryPoolItem findByNtSpoolID(String aNTSpoolID) {
		synchronized (this) {
			Long processID = this.ntSpoolIDMap.get(aNTSpoolID);
			// Returns null for an unknown spool ID, for example one removed after a query started,
			// so the callback can receive a null item.
			return processID == null ? null : this.items.get(processID);
		}
	}

	private void queryItems(List<AKIJobQueryPoolItem> aItems, String aDestinationIP) throws Exception {
		if (!aItems.isEmpty()) {
			this.log.info("query " + aItems.size() + " item(s) with destination-ip: " + aDestinationIP);

			List<String> jobs = new ArrayList<String>();
			Map<String, String> queryProperties = new HashMap<String, String>();

			// The destination IP is passed to the query service under the "-n" option.
			queryProperties.put("-n", aDestinationIP);
			for (AKIJobQueryPoolItem item : aItems) {
				jobs.add(item.getNtSpoolID());
			}

			Map<String, AKIJobQueryResult> queryResultMap = this.queryService.queryJob(jobs, queryProperties);
			for (AKIJobQueryResult result : queryResultMap.values()) {
				this.resultCallback.onJobQueryResult(result, this.findByNtSpoolID(result.getNtSpoolID()));
			}
		}
	}

	/**
	 * The items are copied under the lock, so remote queries and callbacks run without holding it
	 * and add or remove can proceed meanwhile.
	 */
	public void run() {
		try {
			Map<Long, AKIJobQueryPoolItem> clone;

			synchronized (this) {
				clone = new HashMap<Long, AKIJobQueryPoolItem>(this.items);
			}

			while (!clone.isEmpty()) {
				List<AKIJobQueryPoolItem> queryItems = new ArrayList<AKIJobQueryPoolItem>();
				String destinationIP = null;
				// Each pass takes up to 50 items that share the first item's destination IP and
				// then removes them from the copy. For example, 120 items for one IP and 10 for
				// another produce batches of 50, 50, 20 and 10, with the order depending on map
				// iteration.
				int maxItemsPerQuery = 50;

				// collect up to maxItemsPerQuery items sharing the destination of the first one
				for (Iterator<AKIJobQueryPoolItem> it = clone.values().iterator(); it.hasNext() && queryItems.size() < maxItemsPerQuery;) {
					AKIJobQueryPoolItem item = it.next();

					if (destinationIP == null) {
						destinationIP = item.getDestinationIP();
					}

					if (item.getDestinationIP().equals(destinationIP)) {
						queryItems.add(item);
					}
				}

				this.queryItems(queryItems, destinationIP);

				for (AKIJobQueryPoolItem item : queryItems) {
					clone.remove(item.getProcess().getID());
				}
			}
		} catch (Throwable t) {
			this.log.error("can not execute query", t);
		}
	}
}
