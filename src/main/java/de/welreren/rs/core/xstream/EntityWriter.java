package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

public class EntityWriter extends PrettyPrintWriter {
	
	private static final Set<Character> SPECIALS = new HashSet<Character>();
	static {
		SPECIALS.add('&');
		SPECIALS.add('<');
		SPECIALS.add('>');
		SPECIALS.add('"');
		SPECIALS.add('\'');
		SPECIALS.add('\r');
	}
	private boolean plain;
	
	public EntityWriter(Writer writer) {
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
	
	private boolean isValidEntityContent(String aContent) {
		// entity content must not contain blanks or special characters
		if (!aContent.contains(" ") && !containsSpecial(aContent)) {
			return true;
		}
		return false;
	}
	
	private int writeAMP(QuickWriter aWriter, String aText, int aStartPos) {
		int endPos = aText.indexOf(";", aStartPos);
		// Needs at least one character between & and ;. indexOf returns -1 when there is no ;,
		// which also fails this test.
		if (endPos > (aStartPos + 1) && isValidEntityContent(aText.substring(aStartPos + 1, endPos))) {
			// A reference such as "&lt;" is passed through unchanged, so text that is already
			// escaped is not escaped again.
			aWriter.write(aText.substring(aStartPos, endPos + 1));
		} else {
			// no valid entity follows, write the ampersand as decimal 38
			aWriter.write("&#38;");
			endPos = aStartPos;
		}
		// Returns the index of the ; or of the & itself, so the loop's i++ continues just after
		// it.
		return endPos;
	}
	
	protected void writeText(QuickWriter aWriter, String aText) {
		// if set plain = true, no encoding 
		if (!plain) {
			int length = aText.length();
			for (int i = 0; i < length; i++) {
				char c = aText.charAt(i);
				if (c == '&') {
					i = writeAMP(aWriter, aText, i);
				}
				else if (c == '\r') {
					// A carriage return is written as the named reference "&newline;", not as a
					// numeric one.
					aWriter.write("&newline;");
				}
				else if (SPECIALS.contains(c)) {
					// Other specials become decimal references, for example '<' becomes "&#60;".
					aWriter.write("&#" + (int)c + ";");
				}
				else {
					aWriter.write(c);
				}
			}
		}
		else {
			// In plain mode the text is written with no escaping at all.
			aWriter.write(aText);
		}
	}

	public boolean isPlain() {
		return plain;
	}

	public void setPlain(boolean aPlain) {
		plain = aPlain;
	}
	
}
