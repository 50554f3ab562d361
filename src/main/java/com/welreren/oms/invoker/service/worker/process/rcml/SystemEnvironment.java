/*
 * Lets scripts read OS environment variables by name, looking each one up through System.getenv
 * when it is read.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SystemEnvironment extends ScriptableObject  {
	private static final long serialVersionUID = 1L;

	public SystemEnvironment() {
		super();
	}

	// must implement
	public String getClassName() { return ""; }
	
	/**
	 * An unset variable reads as an empty string, so scripts cannot tell it apart from an empty
	 * value.
	 */
	public Object get(String aProperty, Scriptable aScriptable) {
		String value = System.getenv(aProperty);
		if (value == null) value = "";
		return value;
	}
}
