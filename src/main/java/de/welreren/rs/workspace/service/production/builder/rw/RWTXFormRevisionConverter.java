/*
 * Writes an RWTXFormRevision as id, version and status strings followed by its properties. Because
 * getProperties creates an empty RSProperties when none is set, addProperties always receives a
 * non-null object here.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

/**
 * Konverter für die TXForm Revision
 */
public class RWTXFormRevisionConverter extends AbstractConverter {
	@Override
	public boolean canConvert(Class aClass) {
		// Exact class match only; subclasses are not accepted.
		return RWTXFormRevision.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RWTXFormRevision revision = (RWTXFormRevision) aObject;
		addString(aWriter, "id", revision.getID());
		addString(aWriter, "version", revision.getVersion());
		addString(aWriter, "status", revision.getStatus());
		// Properties come last, after the three plain strings.
		addProperties(aWriter, revision.getProperties());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}
}
