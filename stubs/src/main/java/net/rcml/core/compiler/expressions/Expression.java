/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler.expressions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.ScriptBlock;

/**
 * The text of an attribute or element. Each {@code @{script}} in it is evaluated with the
 * interpreter's properties as variables; the rest is literal. A text that is one script gives the
 * script's value as it is, any other text a string. "@" alone, and Velocity's "$name", stay as
 * written.
 */
abstract class Expression {
	private static final Pattern SCRIPT = Pattern.compile("@\\{(.*?)\\}", Pattern.DOTALL);

	private final String text;

	Expression(RCMLAttribute aAttribute) {
		text = aAttribute == null ? null : aAttribute.getValue();
	}

	Expression(RCMLElement aElement) {
		text = aElement == null ? null : aElement.getText();
	}

	boolean isDefined() {
		return text != null;
	}

	/**
	 * The value of the text: null for an absent attribute.
	 */
	Object value(InterpreterContext aContext) throws RCMLRuntimeException {
		if (text == null) {
			return null;
		}
		Matcher m = SCRIPT.matcher(text);
		// one script only when no second script starts inside it ("@{a} @{b}" is two)
		if (m.matches() && !m.group(1).contains("@{")) {
			return run(aContext, m.group(1));
		}
		m.reset();
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = run(aContext, m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private Object run(InterpreterContext aContext, String aScript) throws RCMLRuntimeException {
		return aContext.getInterpreter().executeScript(new ScriptBlock(aScript, text));
	}
}
