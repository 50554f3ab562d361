/*
 * Turns an optional clear-on-shutdown expression into a ShutdownMode and wraps a cleanup action in
 * a hook on the current ProcessInstance. Depending on that mode, the action runs at teardown, is
 * skipped, or runs only when the script ended without a runtime error.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class ShutdownUtil {
	enum ShutdownMode {
		CLEAR, KEEP, KEEP_ON_ERROR;
	}
	
	/**
	 * A missing expression or a null result gives CLEAR, "false" gives KEEP and "keep-on-error"
	 * gives KEEP_ON_ERROR, all ignoring case; any other text, including "true", gives CLEAR.
	 */
	public static ShutdownMode getShutdownMode(
												InterpreterContext aContext, 
												StringExpression aClearOnShutdownExpression) throws RCMLRuntimeException {
		String res = aClearOnShutdownExpression == null ? null : aClearOnShutdownExpression.evaluate(aContext);
		if (res == null) return ShutdownMode.CLEAR;
		if (res.equalsIgnoreCase("false")) return ShutdownMode.KEEP;
		if (res.equalsIgnoreCase("keep-on-error")) return ShutdownMode.KEEP_ON_ERROR;
		return ShutdownMode.CLEAR;
	}
	
	public static void registerShutdownHook(
											InterpreterContext aContext, 
											StringExpression aClearOnShutdownExpression,
											final Runnable aShutdown) throws RCMLRuntimeException {
		// The mode is fixed now, at registration, not when the hook later runs.
		final ShutdownMode mode = getShutdownMode(aContext, aClearOnShutdownExpression);
		final ProcessInstance process = ProcessInstance.getCurrentInstance(aContext);
		process.registerShutdownHook(new Runnable() {
			public void run() {
				switch(mode) {
					case CLEAR:
						aShutdown.run();
						break;
					case KEEP:
						break;
					case KEEP_ON_ERROR:
						// run stores runtimeError in its catch before its finally calls tearDown,
						// so this check reflects how the script ended.
						if (process.getRuntimeError() == null) {
							aShutdown.run();
						}
						break;
				}
			}
		});
	}
}
