/*
 * Lets scripts read JVM system properties by name, looking each one up through System.getProperty
 * when it is read.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SystemProperties extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	public SystemProperties() {
		super();
	}
	
	// must implement
	public String getClassName() { return ""; }
	
	/**
	 * A missing property reads as an empty string, so scripts cannot tell it apart from an empty
	 * value.
	 */
	public Object get(String aProperty, Scriptable aScriptable) {
		String value = System.getProperty(aProperty);
		if (value == null) value = "";
		return value;
	}
}
