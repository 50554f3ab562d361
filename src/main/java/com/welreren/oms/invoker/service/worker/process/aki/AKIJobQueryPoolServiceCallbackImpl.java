/*
 * Turns each job query result into properties for the waiting process and uses the hint service to
 * decide whether the process keeps waiting. The result fields are pushed to the process's runtime
 * first. A REPEAT action leaves the process in the pool so it is queried again. Any other action,
 * or any failure, pushes final properties, removes the process from the pool and interrupts its
 * runtime.
 */
package com.welreren.oms.invoker.service.worker.process.aki;

import com.welreren.oms.aki.AKIJobQueryResult;
import com.welreren.oms.aki.AKIWorkerHint;
import com.welreren.oms.aki.AKIWorkerHintService;
import com.welreren.oms.invoker.service.process.client.KeepAliveProcessService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AKIJobQueryPoolServiceCallbackImpl implements AKIJobQueryPoolServiceCallback {
	private Log log = LogFactory.getLog("eoms.invoker.worker.aki.query-pool-service-callback");

	private AKIJobQueryPoolService queryPoolService;
	private KeepAliveProcessService keepAliveService;
	private AKIWorkerHintService hintService;

	/**
	 * Ends the waiting process: its final properties go to its runtime, it leaves the pool and is
	 * interrupted. Without an item (spool id no longer registered) only the result is logged.
	 */
	private void terminateProcess(AKIJobQueryResult aResult, AKIJobQueryPoolItem aItem, Map<String, Object> aProperties) {
		if (aItem == null) {
			log.warn("no process for query result: " + aProperties);
			return;
		}
		aItem.getRuntimeEnvironment().pushNewProperties(aProperties);
		// Removal comes before the interrupt, so a failing interrupt is only logged and the item
		// is still out of the pool for later rounds.
		this.queryPoolService.remove(aItem.getProcess());
		try {
			aItem.getRuntimeEnvironment().interrupt();
		} catch (Exception e) {
			log.error("can not end process[" + aItem.getProcess().getID() + "]", e);
		}
	}

	public void setQueryPoolService(AKIJobQueryPoolService aQueryPoolService) {
		this.queryPoolService = aQueryPoolService;
	}

	public void setHintService(AKIWorkerHintService aHintService) {
		this.hintService = aHintService;
	}

	@Override
	public void onJobQueryResult(AKIJobQueryResult aResult, AKIJobQueryPoolItem aItem) {
		try {
			// These fields are pushed before the hint is asked for, so the process sees the latest
			// query state even when it keeps waiting.
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("aki.query.message", aResult.getMessage());
			properties.put("aki.query.nt-spool-id", aResult.getNtSpoolID());
			properties.put("aki.query.time-expectation", aResult.getTimeExpectation());
			properties.put("aki.query.version", aResult.getVersion());

			properties.put("aki.query.area-code", aResult.getAreaCode());
			properties.put("aki.query.class-code", aResult.getClassCode());
			properties.put("aki.query.job-state-code", aResult.getJobStateCode());
			properties.put("aki.query.printed-pages", aResult.getPrintedPages());
			properties.put("aki.query.queue-position", aResult.getQueuePosition());
			properties.put("aki.query.result-code", aResult.getResultCode());

			// A null item throws here and ends up in the catch below.
			aItem.getRuntimeEnvironment().pushNewProperties(properties);

			AKIWorkerHint hint = this.hintService.getHint(aResult);

			switch (hint.getAction()) {
			// The process stays in the pool with only the query fields pushed, and the next query
			// round picks it up again.
			case REPEAT: {
				// just nothing
			}
				break;

			default: {
				// A fresh map is used, so the second push carries only the final status, history
				// message and action keys.
				properties = new HashMap<String, Object>();
				properties.put("oms.spooler.job.status", hint.getSpoolJobStatus());
				properties.put("oms.spooler.job.message", hint.getSpoolJobHistoryMessage());
				properties.put("eoms.process.message", "HINT-ACTION: " + hint.getAction());
				this.terminateProcess(aResult, aItem, properties);
			}
				break;
			}
		} catch (Throwable t) {
			// Any failure, including a null hint, is passed to terminateProcess with its message.
			Map<String, Object> properties = new HashMap<String, Object>();
			// A throwable without a message yields the text "ERROR: null".
			properties.put("eoms.process.message", "ERROR: " + t.getMessage());
			this.terminateProcess(aResult, aItem, properties);
		}
	}
}
