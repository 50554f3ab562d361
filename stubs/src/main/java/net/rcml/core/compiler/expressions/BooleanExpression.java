/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.interpreter.InterpreterContext;

public class BooleanExpression extends Expression {
	private final Boolean defaultValue;

	/**
	 * An absent attribute gives null.
	 */
	public BooleanExpression(RCMLAttribute aAttribute) {
		super(aAttribute);
		defaultValue = null;
	}

	public BooleanExpression(RCMLAttribute aAttribute, boolean aDefault) {
		super(aAttribute);
		defaultValue = aDefault;
	}

	public Boolean evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
		if (!isDefined()) {
			return defaultValue;
		}
		Object value = value(aContext);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value == null) {
			return Boolean.FALSE;
		}
		String text = value.toString().trim();
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.valueOf(text);
		}
		throw new RCMLRuntimeException("not a boolean: " + value);
	}
}
