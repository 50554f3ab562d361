/*
 * Gives access to the user name and password a worker uses.
 */
package com.welreren.oms.invoker.service.worker.process;

public interface WorkerAuthenticationDataProvider {
	String getUser();
	String getPassword();
}
