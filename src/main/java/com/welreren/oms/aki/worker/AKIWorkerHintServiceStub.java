package com.welreren.oms.aki.worker;

import com.welreren.oms.aki.AKICancelResult;
import com.welreren.oms.aki.AKIJobQueryResult;
import com.welreren.oms.aki.AKIServiceException;
import com.welreren.oms.aki.AKISubmitResult;
import com.welreren.oms.aki.AKIWorkerHint;
import com.welreren.oms.aki.AKIWorkerHintService;

public class AKIWorkerHintServiceStub implements AKIWorkerHintService {

	public void start() throws Exception {
	}

	public void stop() {
	}

	/**
	 * A fresh hint is built per call, so a caller changing the returned object does not affect
	 * later results.
	 */
	public AKIWorkerHint getHint(AKISubmitResult aSubmitResult) throws AKIServiceException {
		AKIWorkerHint workerHint = new AKIWorkerHint();
		workerHint.setAction(AKIWorkerHint.Action.CONTINUE);
		workerHint.setSpoolJobHistoryMessage("OK");
		workerHint.setSpoolJobStatus(5);
		return workerHint;
	}

	public AKIWorkerHint getHint(AKIJobQueryResult aJobQueryResult) throws AKIServiceException {
		AKIWorkerHint workerHint = new AKIWorkerHint();
		workerHint.setAction(AKIWorkerHint.Action.CONTINUE);
		workerHint.setSpoolJobHistoryMessage("OK");
		workerHint.setSpoolJobStatus(5);
		return workerHint;

	}

	public AKIWorkerHint getHint(AKICancelResult aCancelResult) throws AKIServiceException {
		AKIWorkerHint workerHint = new AKIWorkerHint();
		workerHint.setAction(AKIWorkerHint.Action.CONTINUE);
		workerHint.setSpoolJobHistoryMessage("OK");
		workerHint.setSpoolJobStatus(5);
		return workerHint;
	}

}
