/*
 * Writes an RWWhitespace with the extension and a comma-joined list of part names as attributes.
 * Condition, page location, location and resource set follow as children, with the enums written
 * via addEnum.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

/**
 * Konverter für die RWWhitspace
 */
public class RWWhitespaceConverter extends AbstractConverter {

	@Override
	public boolean canConvert(Class aClass) {
		return RWWhitespace.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RWWhitespace whitespace = (RWWhitespace) aObject;
		addAttribute(aWriter, "extension", whitespace.getExtension());
		// Appends each name with a trailing comma and then drops the last one: ["head", "body"]
		// becomes "head,body," and then "head,body".
		StringBuffer partName = new StringBuffer();
		for (String next: whitespace.getPartNames()) {
			partName.append(next).append(",");
		}
		// Guards the empty case: without it, deleteCharAt(-1) would throw
		// StringIndexOutOfBoundsException; an empty list still writes partName as "".
		if (partName.length() > 0 ) {
			partName.deleteCharAt(partName.length()-1);
		}
		addAttribute(aWriter, "partName", partName.toString());

		addString(aWriter, "condition", whitespace.getCondition());
		addEnum(aWriter, "pageLocation", whitespace.getPageLocation());
		addEnum(aWriter, "location", whitespace.getLocation());
		addStrings(aWriter, "resourceSet", "resource", whitespace.getResources());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}
}
