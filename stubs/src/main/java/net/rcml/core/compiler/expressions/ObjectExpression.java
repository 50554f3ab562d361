/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler.expressions;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * A script's value as the Java object it is (a File, a fetched resource, a Map, ...).
 */
public class ObjectExpression extends Expression {

	public ObjectExpression(RCMLAttribute aAttribute) {
		super(aAttribute);
	}

	public Object evaluate(InterpreterContext aContext) throws RCMLRuntimeException {
		return value(aContext);
	}
}
