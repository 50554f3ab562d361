/*
 * Pretty-prints XML but wraps any text holding an XML special character or a carriage return in a
 * CDATA section instead of escaping it; other text is written unchanged.
 */
package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

public class CDATAWriter extends PrettyPrintWriter {
	
	private static final Set<Character> SPECIALS = new HashSet<Character>();
	static {
		SPECIALS.add('&');
		SPECIALS.add('<');
		SPECIALS.add('>');
		SPECIALS.add('"');
		SPECIALS.add('\'');
		SPECIALS.add('\r');
	}
	
	public CDATAWriter(Writer writer) {
		super(writer);
	}
	
	private boolean containsSpecial(String aText) {
		if (aText != null) {
			for (int i = 0; i < aText.length(); i++) {
				char next = aText.charAt(i);
				if (SPECIALS.contains(next)) {
					return true;
				}
			}
			return false;
		}
		else {
			return false;
		}
	}
	
	protected void writeText(QuickWriter aWriter, String aText) {
		if (containsSpecial(aText)) {
			aWriter.write("<![CDATA[");
			// escape
			aWriter.write(aText.replace("]]>", "]]]]><![CDATA[>"));
			aWriter.write("]]>");
		} else {
			aWriter.write(aText);
		}
	}
	
}
