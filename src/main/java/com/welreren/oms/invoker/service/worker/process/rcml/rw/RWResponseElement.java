/*
 * Compiles an element that loads an RWResponse from a file in a work directory, once a script step
 * has run. The "workdir" attribute is required and must evaluate to a File. The optional "file"
 * attribute names the file and otherwise defaults to "reportw.response". While parsing, the
 * element registers itself as an interrupt listener on the context and removes itself in a finally
 * block, so the listener never outlives the call.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.rw;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

public class RWResponseElement extends AbstractElementCompiler {
  /**
   * Used only when the element has no "file" attribute.
   */
  private static String DEFAULT_FILE_NAME = "reportw.response";
  
  public RWResponseElement() {
  }

  @Override
  public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
    CompiledRWResponseElement compiled = new CompiledRWResponseElement(aElement);
    RCMLAttribute attribute = aElement.attribute("file");
    if (attribute != null) {
      // The field stays null when the attribute is absent; interpret checks for that null to
      // choose the default name.
      compiled.file = new StringExpression(attribute);
    }
    compiled.workDir = new ObjectExpression(aElement.requiredAttribute("workdir"));
    aContext.addCompiledElement(compiled);
  }

  class CompiledRWResponseElement extends AbstractCompiledElement implements InterruptedListener {
    private boolean interrupted;
    private ObjectExpression workDir;
    private StringExpression file;
    protected CompiledRWResponseElement(RCMLElement aElement) {
      super(aElement);
    }

    @Override
    public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
      try {
        this.interrupted = false;
        aContext.addInterruptListener(this);
        // A value that is not a File throws ClassCastException, which is wrapped as an
        // RCMLRuntimeException below.
        File dir = (File)workDir.evaluate(aContext);
        String name = this.file != null ? this.file.evaluate(aContext) : DEFAULT_FILE_NAME;
        RWResponse response = RWResponseBuilder.build(new File(dir, name));
        registerElementObject(aContext, response);
      } catch (RCMLRuntimeException e) {
        throw e;
      } catch (Throwable t) {
        throw new RCMLRuntimeException(t);
      } finally {
        // Always runs, so a parse failure cannot leave this element registered on the context.
        aContext.removeInterruptListener(this);
      }
    }
    
    public void onInterrupt() {
      this.interrupted = true;
    }
  }

}
