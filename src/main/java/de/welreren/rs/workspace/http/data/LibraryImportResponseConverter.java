/*
 * XStream converter that writes an ImportResponse as id, library and version child elements, with
 * the descriptor under library; unmarshal returns null, so it only serves output.
 */
package de.welreren.rs.workspace.http.data;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

public class LibraryImportResponseConverter extends AbstractConverter {
	public LibraryImportResponseConverter() {
		// nothing to do
	}

	@Override
	public boolean canConvert(Class aClass) {
		// Claims exactly the class that SchemaImportResponseConverter claims, so the XStream it is
		// registered on decides which element names appear.
		return ImportResponse.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		ImportResponse response = (ImportResponse) aObject;
		
		this.addString(aWriter, "id", response.getID());
		this.addString(aWriter, "library", response.getDescriptor());
		this.addString(aWriter, "version", response.getVersion());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}
}
