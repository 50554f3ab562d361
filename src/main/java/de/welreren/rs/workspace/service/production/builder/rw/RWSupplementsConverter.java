/*
 * Writes an RWSupplements object as one postage-flag attribute followed by one "supplement" child
 * per list entry. Each entry goes through addDefault with the marshalling context, so a converter
 * matching the entry's class, such as RWSupplementConverter, writes it.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

/**
 * Konverter für die RWSUpplements
 */
public class RWSupplementsConverter extends AbstractConverter {

	@Override
	public boolean canConvert(Class aClass) {
		// Exact class match, so subclasses of RWSupplements are not accepted.
		return RWSupplements.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RWSupplements supplements = (RWSupplements) aObject;
		addAttribute(aWriter, "optionalSupplementsCanIncreasePostage", String.valueOf(supplements.isOptionalSupplementsCanIncreasePostage()));
		// getSupplements never returns null, so an empty object yields just the attribute and no
		// children, keeping list order.
		for (RWSupplement next : supplements.getSupplements()) {
			addDefault(aWriter, aContext, "supplement", next);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}
}
