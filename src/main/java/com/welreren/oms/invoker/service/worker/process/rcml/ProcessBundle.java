/*
 * Holds the root File of a process bundle; construction creates a new empty temporary file as the
 * initial root, and the setter can replace it afterwards.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;

public class ProcessBundle {

	private File m_ProcessRoot;

	public ProcessBundle() throws RCMLRuntimeException {
		
		try {
			// An empty suffix gives a name with no extension; an I/O failure is wrapped in a
			// runtime exception.
			this.m_ProcessRoot = File.createTempFile("processBudnle", "");
		} catch (Exception e) {
			throw new RCMLRuntimeException("can't create process-bundler temp-file", e);
		}
	}
	
	public File getProcessRoot() {
		return this.m_ProcessRoot;
	}

	public void setProcessRoot(File aProcessRoot) {
		this.m_ProcessRoot = aProcessRoot;
	}
}
