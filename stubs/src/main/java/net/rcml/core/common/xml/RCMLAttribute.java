/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.common.xml;

/**
 * An attribute of a script element: its name and its text as written.
 */
public class RCMLAttribute {
	private final String name;
	private final String value;

	public RCMLAttribute(String aName, String aValue) {
		name = aName;
		value = aValue;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
