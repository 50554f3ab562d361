/*
 * Starts the AKI worker by passing AbstractWorker.start a properties file, two names, the Spring
 * context files listed below and an rcml file, with no lifecycle callback.
 */
package com.welreren.oms.invoker.service.worker.process;

public class AKIWorker {
	public static void main(String[] aArguments) throws Exception {
		// Compared with OMSWorker's list, this adds one AKI-specific client context file in second
		// place.
		String[] REMOTE_CONTEXT_FILES = new String[] { "com/welreren/oms/invoker/spring/eoms.invoker.client.xml", "spring/eoms.invoker.client.aki.xml",
				"com/welreren/oms/invoker/spring/resource.factory.xml", "com/welreren/oms/invoker/spring/resource.eoms.xml", "com/welreren/oms/invoker/spring/resource.spooler.xml",
				"com/welreren/oms/invoker/spring/resource.local.xml" };

		AbstractWorker.start("aki.properties", "aki-worker", "eoms.invoker.worker.aki", REMOTE_CONTEXT_FILES, "aki.rcml", null);
	}
}
