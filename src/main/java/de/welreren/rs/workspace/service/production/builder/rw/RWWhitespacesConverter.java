/*
 * Writes RWWhitespaces as a maxSpace percentage attribute and an overflow attribute. Then it
 * writes one "whitespace" child per entry, delegating each one through addDefault with the
 * context.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

/**
 * Konverter fuer die RWWhitespaces
 */
public class RWWhitespacesConverter extends AbstractConverter {

	@Override
	public boolean canConvert(Class aClass) {
		return RWWhitespaces.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RWWhitespaces whitespaces = (RWWhitespaces) aObject;
		// Appends a percent sign to the number, so 25 becomes "25%" and the default 0 becomes
		// "0%".
		addAttribute(aWriter, "maxSpace", new StringBuilder(String.valueOf(whitespaces.getMaxSpace())).append("%").toString());
		// getOverflow substitutes NOTALLOWED for null, so toString is never called on null here.
		addAttribute(aWriter, "overflow", whitespaces.getOverflow().toString());
		// An empty list yields only the two attributes, with no whitespace children.
		for (RWWhitespace next : whitespaces.getWhitespaces()) {
			addDefault(aWriter, aContext, "whitespace", next);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}
}
