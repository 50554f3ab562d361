/*
 * Compiles a sleep element with a required time attribute in milliseconds. When interpreted, the
 * element blocks the thread in steps of at most one second and checks an interrupt flag between
 * steps, so an interpreter interrupt ends the wait early.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class SleepElement extends AbstractElementCompiler {
	class CompiledSleepElement extends AbstractCompiledElement implements InterruptedListener {
		private StringExpression timeExpression;
		private long time;
		/**
		 * Volatile so that a write from whichever thread calls onInterrupt is seen by the sleeping
		 * loop.
		 */
		private volatile boolean interrupted;
		
		protected CompiledSleepElement(RCMLElement aElement) {
			super(aElement);
		}
		
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
			try {
				//
				// evaluate expressions
				//
				time = Long.parseLong(timeExpression.evaluate(aContext));
				// Values under one second are raised to 1000 ms, so the minimum wait is one
				// second.
				time = (time < 1000L) ? 1000L : time;
				
				//
				// sleep
				//
				interrupted = false;
				
				aContext.addInterruptListener(this);
				
				// For time 2500 the loop sleeps 1000, 1000, then 500 ms and exits at -500; an
				// interrupt takes effect within at most one second.
				while (time > 0 && !interrupted) {
					Thread.sleep((time > 1000L) ? 1000L : time);
					time -= 1000L;
				}
				
			}catch(Throwable t) {
				// Any failure, such as a non-numeric time or an InterruptedException, is wrapped
				// in an RCMLRuntimeException.
				throw new RCMLRuntimeException(t);
			}finally {
				aContext.removeInterruptListener(this);
			}
		}

		public void onInterrupt() {
			interrupted = true;
		}

	}
	
	@Override
	public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
		CompiledSleepElement element = new CompiledSleepElement(aElement);
		element.timeExpression = new StringExpression(aElement.requiredAttribute("time"));
		aContext.addCompiledElement(element);
	}
}
