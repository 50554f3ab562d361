/*
 * Implements an RCML loop element: compile stores a required boolean condition and compiles the
 * element into a body, and interpret runs that body again and again while the condition holds and
 * no interrupt has arrived.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class WhileElement extends AbstractElementCompiler {
  public WhileElement() {
  }

  public void compile(
    final RCMLElement aElement,
    final CompilerContext aContext
  ) throws RCMLCompilerException {
    CompiledWhileElement element = new CompiledWhileElement(aElement);

    element.condition = new BooleanExpression(aElement.requiredAttribute("condition"));
    element.body = aContext.getCompiler().compile(aElement);

    aContext.addCompiledElement(element);
  }

  class CompiledWhileElement extends AbstractCompiledElement implements InterruptedListener {
    private BooleanExpression condition;
    private CompilerOutput body;
    /**
     * Set by onInterrupt and reset at the start of each interpret; volatile so the loop sees a
     * flag written from another thread.
     */
    private volatile boolean interrupted;

    protected CompiledWhileElement(RCMLElement aElement) {
      super(aElement);
    }

    // =======================================================================
    // AbstractCompiledElement implementation
    // =======================================================================

    public void interpret(final InterpreterContext aContext) throws RCMLRuntimeException {
      try {
        interrupted = false;
        aContext.addInterruptListener(this);

        // The interrupt flag is checked before the condition on each pass, so an interrupt during
        // the body stops the loop only after the current body run returns.
        while (!interrupted && condition.evaluate(aContext)) {
          aContext.getInterpreter().interpret(body, aContext);
        }
      }
      catch (Throwable t) {
        // Any failure, including one from the body, ends the loop and is wrapped; the listener is
        // still removed in finally.
        throw new RCMLRuntimeException(t);
      }
      finally {
        aContext.removeInterruptListener(this);
      }
    }

    public void onInterrupt() {
      interrupted = true;
    }
  }
}
