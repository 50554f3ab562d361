package com.welreren.oms.invoker.service.worker.process;

import java.util.Properties;

public class EOMSINPUTWorker {
	/**
	 * The flag is only changed under the class lock in initSFTPURLHandler.
	 */
	private static Boolean SFTP_HANDLER_INITED = Boolean.FALSE;

	/**
	 * Only the first call changes the flag; later calls leave it as it is.
	 */
	private synchronized static void initSFTPURLHandler() throws Exception {
		if (!EOMSINPUTWorker.SFTP_HANDLER_INITED.booleanValue()) {
			SFTP_HANDLER_INITED = Boolean.TRUE;
		}
	}

	public static void main(String[] aArguments) throws Exception {
		String[] REMOTE_CONTEXT_FILES = {
				"com/welreren/oms/invoker/spring/eoms.invoker.client.xml",
				"spring/eoms.invoker.client.eoms-input.xml",
				"com/welreren/oms/invoker/spring/resource.factory.xml",
				"com/welreren/oms/invoker/spring/resource.eoms.xml",
				"com/welreren/oms/invoker/spring/resource.spooler.xml",
				"com/welreren/oms/invoker/spring/resource.local.xml" };

		// This callback runs once the properties are loaded and calls initSFTPURLHandler.
		AbstractWorker.WorkerLifecycleCallback listener = new AbstractWorker.WorkerLifecycleCallback() {
			@Override
			public void onPropertiesLoaded(Properties aProperties) throws Exception {
				initSFTPURLHandler();
			}
		};

		AbstractWorker.start("eoms-input.properties", "input-worker", "eoms.invoker.worker.eoms-input", REMOTE_CONTEXT_FILES, "eoms-input.rcml", listener);
	}
}
