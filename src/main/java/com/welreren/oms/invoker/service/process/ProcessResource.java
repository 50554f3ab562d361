package com.welreren.oms.invoker.service.process;

import java.io.Serializable;

/**
 * A resource a process works on, with the id of the lock held on it (null when not locked).
 */
public class ProcessResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long lockID;
	private String resourceID;

	public Long getLockID() {
		return lockID;
	}

	public void setLockID(Long aLockID) {
		this.lockID = aLockID;
	}

	public String getResourceID() {
		return resourceID;
	}

	public void setResourceID(String aResourceID) {
		this.resourceID = aResourceID;
	}
}
