/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.interpreter.InterpreterContext;

public class IntegerExpression extends Expression {

	public IntegerExpression(RCMLAttribute aAttribute) {
		super(aAttribute);
	}

	public Integer evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
		Object value = value(aContext);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new RCMLRuntimeException("not an integer: " + value);
		}
	}
}
