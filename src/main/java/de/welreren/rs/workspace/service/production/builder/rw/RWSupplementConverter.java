/*
 * Writes an RWSupplement or any subclass of it to an XStream stream. Type, optional flag and
 * extension become attributes, and RWLogicalSupplement instances add a paper-only flag. The
 * condition string and a resource set follow as child content.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

/**
 * Konverter für die RWSupplement
 */
public class RWSupplementConverter extends AbstractConverter {

	@Override
	public boolean canConvert(Class aClass) {
		// Uses isAssignableFrom rather than equals, so subclasses such as RWLogicalSupplement are
		// handled here too; the other converters in this package accept only their exact class.
		return RWSupplement.class.isAssignableFrom(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RWSupplement supplement = (RWSupplement) aObject;
		addAttribute(aWriter, "type", supplement.getType());
		// String.valueOf turns the flag into "true" or "false".
		addAttribute(aWriter, "optional", String.valueOf(supplement.isOptional()));
		addAttribute(aWriter, "extension", supplement.getExtension());

		// The subclass-only attribute is added before the condition and resourceSet children are
		// written, so that all attributes are on the element before any child content.
		if (supplement instanceof RWLogicalSupplement) {
			addAttribute(aWriter, "transactionFormPaperOnly", String.valueOf(((RWLogicalSupplement) supplement).isTransactionFormPaperOnly()));
		}
		addString(aWriter, "condition", supplement.getCondition());
		addStrings(aWriter, "resourceSet", "resource", supplement.getResources());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}
}
