/*
 * Compiles an exec tag into a CompiledExecElement, then at interpretation runs the OS command it
 * describes through ExecRuntime. compile reads the work directory, the command text or argument
 * list, the environment entries, the override/overwrite flags, the Velocity params and the
 * optional return-code pattern into fields of the compiled element. interpret uses them in a fixed
 * order: work directory, Velocity context, environment map, runtime creation and registration,
 * execution, reporting to the worker service, exit-value check. An interrupted flag, set by
 * onInterrupt, makes the remaining steps be skipped and kills a running process.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.exec;

import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Элемент {@literal <exec>}: выполняет команду ОС в рабочей директории, заданной атрибутом <em>workdir</em>.<br/>
 * Команда задаётся текстом тега {@literal <commandline>} либо списком вложенных тегов {@literal <argument>};
 * перед запуском текст обрабатывается Velocity с переменными из тегов {@literal <param>}.<br/>
 * Переменные окружения задаются тегами {@literal <environment>}.<br/>
 * Стандартный вывод и поток ошибок сохраняются в файлы <em>std.out</em> и <em>std.error</em> рабочей директории,
 * код возврата и время выполнения передаются в сервис обработчика.<br/>
 * Если задан {@literal <result return-code="...">}, код возврата проверяется этим регулярным выражением.
 */
public class ExecElement extends AbstractElementCompiler {

	static {
		// Runs once per class load: Velocity logging goes to a no-op log system and the singleton
		// engine used by evaluateStringExpression is initialised. A failure here is only printed,
		// and class loading continues.
		try
		{
		    Velocity.setProperty(Velocity.RUNTIME_LOG_LOGSYSTEM_CLASS,
		    						"org.apache.velocity.runtime.log.NullLogSystem");
		    Velocity.init();
		}
		catch(Exception e)
		{ e.printStackTrace(); }
	}


	/**
	 * One param tag, with both attributes required. At run time each pair becomes a Velocity
	 * variable, and a later duplicate name replaces an earlier one.
	 */
	class Param {

		StringExpression name;
		StringExpression value;
	}

	@Override
	public void compile(RCMLElement anElement, CompilerContext aContext) throws RCMLCompilerException {

		CompiledExecElement ce = new CompiledExecElement(anElement);

        // workdir is required and must evaluate to a java.io.File, since interpret casts the
        // result directly.
        ce.workDir = new ObjectExpression(anElement.requiredAttribute("workdir"));
        compileCommandLine(anElement, ce);
        compileEnvironmentVariables(anElement, ce);
		// Both flags default to false; if either is true at run time, the runtime is registered
		// with the replacing call.
		ce.override = new BooleanExpression(anElement.attribute("override"), false);
		ce.overwrite = new BooleanExpression(anElement.attribute("overwrite"), false);

		for(RCMLElement e: anElement.elements("param")) {

			Param p = new Param();
			p.name = new StringExpression(e.requiredAttribute("name"));
			p.value = new StringExpression(e.requiredAttribute("value"));
			ce.params.add(p);
		}

		// Both the result tag and its return-code attribute are optional; without them returnCode
		// stays null and no exit-value check is made.
		RCMLElement x = anElement.element("result");
		if (x != null) {

			RCMLAttribute a = x.attribute("return-code");
			if (a != null) {
			    ce.returnCode = new StringExpression(a);
			}
		}

		// Reached only when every step above succeeded, so a compile error adds nothing to the
		// context.
		aContext.addCompiledElement(ce);
	}

    /**
     * With argument children under commandline, each child becomes its own expression and
     * commandLine stays null; with none, the whole tag text is one expression. interpret chooses
     * the runtime constructor by testing commandLine for null, so exactly one form is used.
     */
    private void compileCommandLine(RCMLElement anElement, CompiledExecElement ce) throws RCMLCompilerException  {
        RCMLElement cmd = anElement.requiredElement("commandline");
        List<StringExpression> arguments = new ArrayList<StringExpression>();
        for(RCMLElement arg: cmd.elements("argument")) {
            arguments.add(new StringExpression(arg));
        }
        if(0 == arguments.size()) {
            ce.commandLine = new StringExpression(cmd);
        } else {
            ce.arguments = arguments;
        }
    }

    /**
     * Keeps environment tags in document order; interpret merges their maps in that order, so a
     * later tag wins for the same variable name.
     */
    private void compileEnvironmentVariables(RCMLElement anElement, CompiledExecElement ce) throws RCMLCompilerException {
        List<EnvironmentEntry> env = new ArrayList<EnvironmentEntry>();
        for(RCMLElement var: anElement.elements("environment")) {
            env.add(new EnvironmentEntry(var));
        }
        ce.environment = env;
    }

    /**
     * Тег {@literal <environment>}: либо пара атрибутов <em>name</em>/<em>value</em> (одна переменная окружения),
     * либо атрибут <em>vars</em> - выражение, возвращающее мапу переменных окружения.
     */
    class EnvironmentEntry {

        private StringExpression name;
        private StringExpression value;
        private ObjectExpression vars;

        /**
         * If value is present, name becomes required and any vars attribute is ignored; otherwise
         * vars is required. A missing attribute raises IllegalArgumentException rather than
         * RCMLCompilerException.
         */
        protected EnvironmentEntry(RCMLElement e) {
            RCMLAttribute value = e.attribute("value");
            if(null != value) {
                RCMLAttribute name = e.attribute("name");
                if(null == name) {
                    throw new IllegalArgumentException("\"value\" attribute is present, but there's no \"name\" attribute");
                }
                this.name = new StringExpression(name);
                this.value = new StringExpression(value);
            } else {
                value = e.attribute("vars");
                if(null == value) {
                    throw new IllegalArgumentException("tag must have \"value\" or \"vars\" attribute");
                }
                vars = new ObjectExpression(value);
            }
        }

        protected StringExpression getName() {
            return name;
        }

        protected StringExpression getValue() {
            return value;
        }

        protected ObjectExpression getVars() {
            return vars;
        }
    }

	class CompiledExecElement
	    extends AbstractElementCompiler.AbstractCompiledElement implements InterruptedListener {

	    /**
	     * Written by onInterrupt and read between the steps of interpret, hence volatile. It is
	     * reset at the start of each run.
	     */
	    private volatile boolean interrupted;

	    /**
	     * Holds the current run's runtime so onInterrupt can destroy it; null until interpret has
	     * built it.
	     */
	    private volatile ExecRuntime runtime;

		private ObjectExpression                workDir;
		private StringExpression                commandLine;
		private ArrayList<Param>                params = new ArrayList<Param>();
        private List<StringExpression>          arguments = new ArrayList<StringExpression>();
        private List<EnvironmentEntry>          environment = new ArrayList<EnvironmentEntry>();
        private StringExpression                returnCode;
		private BooleanExpression               override;
		private BooleanExpression               overwrite;

		protected CompiledExecElement(RCMLElement anElement) {
			super(anElement);
		}

		@Override
		public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {

			try {

			    // The reset lets the element run again after an interrupted run. The listener is
			    // added before any work and removed in finally.
			    interrupted = false;
				aContext.addInterruptListener(this);

				File wd = (File) workDir.evaluate(aContext);

				VelocityContext velocityContext = new VelocityContext();

				// Each param value is evaluated in the interpreter context and exposed to
				// Velocity. Example: name host, value srv1 turns commandline ping $host into ping
				// srv1.
				for (Param p: params) {

					String name = p.name.evaluate(aContext);
					Object value = p.value.evaluate(aContext);
					velocityContext.put(name, value);
				}

                Map<String, String> envMap = new HashMap<String, String>();
                for(EnvironmentEntry ee: environment) {
                    envMap.putAll(evaluateEnvironmentEntry(velocityContext, aContext, ee));
                }

				// A non-null commandLine selects the single-string constructor, fed with the
				// interpreter properties exec.parser-mode and exec.shell. Otherwise the
				// argument-list constructor is used, with no parser mode.
				runtime = null != commandLine?
								    new ExecRuntime(evaluateStringExpression(velocityContext, aContext, commandLine),
                                                    wd,
                                                    envMap,
                                                    (String) aContext.getInterpreter().getProperty("exec.parser-mode"),
                                                    (String) aContext.getInterpreter().getProperty("exec.shell"))
                                            :
								    new ExecRuntime(evaluateArguments(velocityContext, aContext, arguments),
								                    wd,
								                    envMap
								                    );
				if (overwrite.evaluate(aContext) || override.evaluate(aContext)) {

					replaceAndRegisterElementObject(aContext, runtime);
				} else {

					registerElementObject(aContext, runtime);
				}

                // An interrupt before this point skips execution. An interrupt during execute
                // kills the process via onInterrupt, and then results are neither reported nor
                // tested.
                if(!interrupted) {

                    runtime.execute();
                }

				if(!interrupted) {

				    saveExecutionResults(aContext);
				}

				if(!interrupted) {

					testExecutionResults(aContext);
				}
			} catch(RCMLRuntimeException e) {

				// RCMLRuntimeException passes through unchanged; any other throwable, including
				// Velocity, I/O and ExecRuntime errors, is wrapped so callers see one exception
				// type.
				throw e;
			} catch(Throwable t) {

				throw new RCMLRuntimeException(t);
			} finally {

				aContext.removeInterruptListener(this);
			}
		}

        /**
         * Вычисляет аргументы командной строки, обрабатывая каждый из них Velocity.
         */
        private List<String> evaluateArguments(VelocityContext aVelocityContext, InterpreterContext aApplicationContext, List<StringExpression> aArguments) throws Exception {

            List<String> result = new ArrayList<String>();
            for(StringExpression a: aArguments) {
                String value = evaluateStringExpression(aVelocityContext, aApplicationContext, a);
                result.add(value);
            }
            return result;
        }

        /**
         * Evaluation has two stages: the RCML expression is evaluated first, then its string is
         * rendered as a Velocity template with the param variables. EOMS is only the log tag given
         * to Velocity.
         */
        private String evaluateStringExpression(VelocityContext aVelocityContext, InterpreterContext aApplicationContext, StringExpression aExpression) throws Exception {
            StringWriter w = new StringWriter();
            Velocity.evaluate(aVelocityContext, w, "EOMS", aExpression.evaluate(aApplicationContext));
            return w.toString();
        }

        /**
         * Здесь мы имеем два случая:
         *     1. У нас <environment vars=""/>. Мапа берётся как результат выражения в контексте интерпретатора
         *     2. У нас <environment value="" name=""/>, которую возвращаем как мапу string-2-string
         *        (имя переменной приводится к верхнему регистру)
         */
        private Map<String, String> evaluateEnvironmentEntry(VelocityContext aVelocityContext, InterpreterContext aApplicationContext, EnvironmentEntry aEntry) throws Exception {

            // A vars expression must yield a Map, which is returned as is, with keys not
            // upper-cased and nothing rendered by Velocity. Otherwise one entry is built from the
            // rendered name upper-cased, so path becomes PATH.
            ObjectExpression x = aEntry.getVars();
            if(null != x) {
                return (Map<String, String>) x.evaluate(aApplicationContext);
            }
            Map<String, String> result = new HashMap<String, String>();
            result.put(evaluateStringExpression(aVelocityContext, aApplicationContext, aEntry.getName()).toUpperCase(),
                        evaluateStringExpression(aVelocityContext, aApplicationContext, aEntry.getValue()));
            return result;
        }

        /**
         * Sends one ProcessUpdate with status RUNNING, carrying eoms.process.return-code and
         * eoms.process.execution-time, with 30000 as the wait-for-next-update value.
         * Authentication is set up only around the remote call and torn down even if updateStatus
         * throws.
         */
        private void saveExecutionResults(InterpreterContext aContext) throws Exception {
            ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
            WorkerServiceRemote service = processInstance.getWorkerService();
            UpdateRequest updateRequest = new UpdateRequest();
            Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
            updateRequest.setUpdates(updates);
            ProcessUpdate update = new ProcessUpdate(processInstance.getProcess().getID(), RuntimeProcessStatus.RUNNING);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("eoms.process.return-code", runtime.getExitValue());
            properties.put("eoms.process.execution-time", runtime.getExecutionTime());
            update.setProperties(properties);
            update.setWaitForNextUpdate(30000L);
            updates.add(update);
            try {
                processInstance.setUpAuth();
                service.updateStatus(updateRequest);

            } finally {
                processInstance.tearDownAuth();
            }
        }

		/**
		 * A null exit value is tested as the text NULL. String.matches requires the whole value to
		 * match: with pattern 0|1, exit value 0 passes, while 10 fails and raises
		 * RCMLRuntimeException.
		 */
		private void testExecutionResults(InterpreterContext aContext) throws RCMLRuntimeException {

			if (returnCode != null) {

			    String exitValue = runtime.getExitValue() == null ? "NULL" : runtime.getExitValue().toString();
				String returnCodeRegExp = returnCode.evaluate(aContext);

				if (!exitValue.matches(returnCodeRegExp)) {

					throw new RCMLRuntimeException(
							"execution-result erorr: exit-value ["
									+ exitValue
									+ "] does not match test regexp [" + returnCodeRegExp + "]");
				}
			}
		}

        @Override
        public void onInterrupt() {

            // The flag is set first so interpret skips its remaining steps. The runtime is
            // destroyed only if it was already built; this stops the copier threads and kills the
            // process.
            interrupted = true;
            if(null != runtime) {
                runtime.destroy();
            }
        }
	}
}
