/*
 * Writes an ImportErrorResponse as XStream child elements type, message, code and template,
 * followed by its context properties, so the library-revision import servlet can report failures
 * as XML.
 */
package de.welreren.rs.workspace.http.data;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

public class ImportErrorResponseConverter
extends AbstractConverter {

	@Override
	public boolean canConvert(final Class aClass) {
		// Compares classes exactly, so a subclass of ImportErrorResponse is not matched by this
		// converter.
		return ImportErrorResponse.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		ImportErrorResponse errorResponse = (ImportErrorResponse) aObject;

		this.addString(aWriter, "type", errorResponse.getType());
		this.addString(aWriter, "message", errorResponse.getMessage());
		this.addString(aWriter, "code", errorResponse.getCode());
		this.addString(aWriter, "template", errorResponse.getTemplate());

		// getProperties creates an empty set when none was stored, so an error built from a plain
		// exception still writes an empty properties block.
		this.addProperties(aWriter, errorResponse.getProperties());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}
}
