/*
 * Implements an RCML element that creates a new, randomly named work directory under a home
 * directory, schedules its deletion through ShutdownUtil, and hands the directory to
 * registerElementObject for this element.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import de.welreren.rs.core.util.Files;
import com.welreren.oms.util.Strings;

import java.io.File;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class WorkDirElement extends AbstractElementCompiler {

  public WorkDirElement() {
  }

  public void compile(
    final RCMLElement aElement,
    final CompilerContext aContext
  ) throws RCMLCompilerException {
    CompiledWorkDir workDir = new CompiledWorkDir(aElement);

    workDir.homeExpression = new StringExpression(aElement.attribute("home"));
    workDir.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));

    aContext.addCompiledElement(workDir);
  }

  class CompiledWorkDir extends AbstractCompiledElement {
    private StringExpression homeExpression;
    private StringExpression clearOnShutdownExpression;

    protected CompiledWorkDir(RCMLElement aElement) {
      super(aElement);
    }

    /**
     * Tries random 40-character names until mkdirs succeeds. If the name exists, it sleeps 0 to 99
     * ms and draws a new name. If mkdirs fails but the directory now exists, another creator took
     * the name and it tries again. If mkdirs fails and nothing exists, it throws.
     */
    private File createWorkDir(File aHomeDir) throws Exception {
      while(true) {
        File workDir = new File(aHomeDir, Strings.random("abcdefghjkmnpqrstuvwxyz1234567890", 40));

        if (!workDir.exists()) {
          if (workDir.mkdirs()) {
            return workDir;
          }
          else if (!workDir.exists()) {
            throw new RuntimeException("can not create work-dir: " + workDir.getAbsolutePath());
          }
        }

        // name already taken: wait a little and try another one
        int delay = (int)(Math.random() * 100);

        Thread.sleep(delay);
      }
    }

    public void interpret(final InterpreterContext aContext) throws RCMLRuntimeException {
      try {
        String homePath = (homeExpression != null ? homeExpression.evaluate(aContext) : null);
        // With no home value, the work directory is created under the current directory.
        File homeDir = (homePath != null ? new File(homePath) : new File("."));
        final File workDir = createWorkDir(homeDir);

        // Deletion depends on the clear-on-shutdown expression, which ShutdownUtil receives
        // unevaluated together with the context.
        ShutdownUtil.registerShutdownHook(aContext, clearOnShutdownExpression, new Runnable() {
          public void run () {
            Files.delete(workDir);
          }
        });

        registerElementObject(aContext, workDir);
      }
      catch (Throwable t) {
        throw new RCMLRuntimeException(t);
      }
    }
  }
}
