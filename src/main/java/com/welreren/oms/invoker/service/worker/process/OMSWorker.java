/*
 * Starts the general OMS worker through AbstractWorker.start, with its properties file, two names,
 * five Spring context files, an rcml file and no lifecycle callback.
 */
package com.welreren.oms.invoker.service.worker.process;

public class OMSWorker {
	public static void main(String[] aArguments) throws Exception {
		String[] REMOTE_CONTEXT_FILES = new String[] { "com/welreren/oms/invoker/spring/eoms.invoker.client.xml", "com/welreren/oms/invoker/spring/resource.factory.xml", "com/welreren/oms/invoker/spring/resource.eoms.xml",
				"com/welreren/oms/invoker/spring/resource.spooler.xml", "com/welreren/oms/invoker/spring/resource.local.xml" };

		AbstractWorker.start("worker.properties", "oms-worker", "eoms.invoker.worker", REMOTE_CONTEXT_FILES, "worker.rcml", null);
	}
}
