/*
 * Receives compilation events from the compiler and prints each one to standard output in its
 * toString form; it keeps no state.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.compiler.CompilationEvent;
import net.rcml.core.compiler.CompilerListener;

public class ProcessCompilerListener implements CompilerListener {

	public void onCompilationEvent(CompilationEvent aEvent) {		
		System.out.println(aEvent);
	}
}
