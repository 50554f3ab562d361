/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.interpreter.InterpreterContext;

public class StringExpression extends Expression {

	public StringExpression(RCMLAttribute aAttribute) {
		super(aAttribute);
	}

	/**
	 * The element's text.
	 */
	public StringExpression(RCMLElement aElement) {
		super(aElement);
	}

	public String evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
		Object value = value(aContext);
		if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())) {
			return String.valueOf(((Number) value).longValue());
		}
		return value == null ? null : value.toString();
	}
}
