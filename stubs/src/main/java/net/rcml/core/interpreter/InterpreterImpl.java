/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.interpreter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.rcml.core.RCMLInterruptedException;
import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler.AbstractCompiledElement;
import net.rcml.core.compiler.CompilerOutput;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class InterpreterImpl implements Interpreter {
	private static final InterpreterImpl ROOT = new InterpreterImpl(null);
	private static ScriptableObject standardObjects;

	private final InterpreterImpl parent;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private final List<InterruptedListener> listeners = new ArrayList<InterruptedListener>();
	private volatile boolean interrupted;

	private InterpreterImpl(InterpreterImpl aParent) {
		parent = aParent;
	}

	public static Interpreter getRootInterpreter() {
		return ROOT;
	}

	public Interpreter createChildInterpreter(boolean aInherit) {
		return new InterpreterImpl(aInherit ? this : null);
	}

	public void interpret(CompilerOutput aOutput, InterpreterAdaptable aAdaptable) throws RCMLRuntimeException {
		InterpreterContext context = aAdaptable instanceof InterpreterContext
				? (InterpreterContext) aAdaptable : new RunContext(aAdaptable);
		try {
			for (AbstractCompiledElement element : aOutput.getElements()) {
				if (interrupted) {
					throw new RCMLInterruptedException("process interrupted");
				}
				element.interpret(context);
			}
			// an interrupt during the last element (which may end quietly, as sleep does)
			if (interrupted) {
				throw new RCMLInterruptedException("process interrupted");
			}
		} catch (RCMLRuntimeException e) {
			if (interrupted && !(e instanceof RCMLInterruptedException)) {
				throw new RCMLInterruptedException("process interrupted", e);
			}
			throw e;
		}
	}

	public synchronized Object getProperty(String aName) {
		if (properties.containsKey(aName)) {
			return properties.get(aName);
		}
		return parent != null ? parent.getProperty(aName) : null;
	}

	public synchronized boolean hasOwnProperty(String aName) {
		return properties.containsKey(aName);
	}

	public synchronized void defineProperty(String aName, Object aValue) {
		properties.put(aName, aValue);
	}

	private synchronized void collectProperties(Map<String, Object> aTarget) {
		if (parent != null) {
			parent.collectProperties(aTarget);
		}
		aTarget.putAll(properties);
	}

	/**
	 * Scripts reach the public members of the element objects, whose classes need not be public
	 * (the variables of fetchvariables and volfile).
	 */
	private static final org.mozilla.javascript.ContextFactory SCRIPTS = new org.mozilla.javascript.ContextFactory() {
		@Override
		protected boolean hasFeature(org.mozilla.javascript.Context aContext, int aFeature) {
			return aFeature == org.mozilla.javascript.Context.FEATURE_ENHANCED_JAVA_ACCESS || super.hasFeature(aContext, aFeature);
		}
	};

	public Object executeScript(ScriptBlock aScript) throws RCMLRuntimeException {
		Map<String, Object> variables = new LinkedHashMap<String, Object>();
		collectProperties(variables);
		org.mozilla.javascript.Context cx = SCRIPTS.enterContext();
		try {
			Scriptable scope = cx.newObject(getStandardObjects(cx));
			scope.setPrototype(getStandardObjects(cx));
			scope.setParentScope(null);
			for (Map.Entry<String, Object> variable : variables.entrySet()) {
				ScriptableObject.putProperty(scope, variable.getKey(),
						org.mozilla.javascript.Context.javaToJS(variable.getValue(), scope));
			}
			Object result = cx.evaluateString(scope, aScript.getScript(), aScript.getSourceName(), 1, null);
			if (result instanceof Wrapper) {
				return ((Wrapper) result).unwrap();
			}
			if (result instanceof Undefined) {
				return null;
			}
			return result instanceof CharSequence ? result.toString() : result;
		} catch (RuntimeException e) {
			throw new RCMLRuntimeException("can not evaluate [" + aScript.getScript() + "]: " + e.getMessage(), e);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	private static synchronized ScriptableObject getStandardObjects(org.mozilla.javascript.Context aContext) {
		if (standardObjects == null) {
			standardObjects = aContext.initStandardObjects(null, true);
		}
		return standardObjects;
	}

	public void interrupt() {
		interrupted = true;
		List<InterruptedListener> current;
		synchronized (listeners) {
			current = new ArrayList<InterruptedListener>(listeners);
		}
		for (InterruptedListener listener : current) {
			listener.onInterrupt();
		}
	}

	/**
	 * The context of one run: the caller's adaptable and this interpreter's listeners.
	 */
	private class RunContext implements InterpreterContext {
		private final InterpreterAdaptable adaptable;

		RunContext(InterpreterAdaptable aAdaptable) {
			adaptable = aAdaptable;
		}

		@SuppressWarnings("rawtypes")
		public Object getAdapter(Class aAdapter) {
			return adaptable != null ? adaptable.getAdapter(aAdapter) : null;
		}

		public Interpreter getInterpreter() {
			return InterpreterImpl.this;
		}

		public void addInterruptListener(InterruptedListener aListener) {
			synchronized (listeners) {
				listeners.add(aListener);
			}
		}

		public void removeInterruptListener(InterruptedListener aListener) {
			synchronized (listeners) {
				listeners.remove(aListener);
			}
		}
	}
}
