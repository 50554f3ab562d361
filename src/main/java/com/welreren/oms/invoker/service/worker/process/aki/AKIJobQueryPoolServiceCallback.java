package com.welreren.oms.invoker.service.worker.process.aki;

import com.welreren.oms.aki.AKIJobQueryResult;

/**
 * Receives each AKI job query result together with its pool item.
 */
public interface AKIJobQueryPoolServiceCallback {
	void onJobQueryResult(AKIJobQueryResult aResult, AKIJobQueryPoolItem aItem);
}
