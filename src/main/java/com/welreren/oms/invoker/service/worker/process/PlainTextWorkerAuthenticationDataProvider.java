/*
 * Supplies a user and password exactly as set through the setters; each returns null until it has
 * been set.
 */
package com.welreren.oms.invoker.service.worker.process;

public class PlainTextWorkerAuthenticationDataProvider implements WorkerAuthenticationDataProvider {
	private String user;
	private String password;

	public void setUser(String aUser) {
		this.user = aUser;
	}

	public void setPassword(String aPassword) {
		this.password = aPassword;
	}

	@Override
	public String getPassword() {
		return this.password;
	}

	@Override
	public String getUser() {
		return this.user;
	}
}
