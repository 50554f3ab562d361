/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.interpreter;

/**
 * A script and where it comes from (for messages; may be null).
 */
public class ScriptBlock {
	private final String script;
	private final Object source;

	public ScriptBlock(String aScript, Object aSource) {
		script = aScript;
		source = aSource;
	}

	public String getScript() {
		return script;
	}

	public String getSourceName() {
		return source == null ? "script" : source.toString();
	}
}
