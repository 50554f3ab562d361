/*
 * XStream converter that writes an RSLibrary as a series of child elements: identity, timestamps,
 * counters, workspace, name, description and properties, using the helper methods of
 * AbstractConverter.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSLibrary;

public class LibraryConverter extends AbstractConverter {
	
	/**
	 * Matching uses class equality, so subclasses of RSLibrary are not taken by this converter.
	 */
	public boolean canConvert(Class aClass) {
		return RSLibrary.class.equals(aClass);
	}

	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RSLibrary library = (RSLibrary) aObject;
		this.addString(aWriter, "id", library.getID());
		// Both timestamps are written with the date format supplied by the base class, so they
		// share one textual layout.
		this.addDate(aWriter, "created", this.getSimpleDateFormat(), library.getCreated());
		this.addDate(aWriter, "updated", this.getSimpleDateFormat(), library.getUpdated());
		this.addNumber(aWriter, "generation", library.getGeneration());
		this.addNumber(aWriter, "edition", library.getEdition());
		this.addString(aWriter, "workspace", library.getWorkspace());
		this.addString(aWriter, "name", library.getName());
		this.addString(aWriter, "description", library.getDescription());
		this.addProperties(aWriter, library.getProperties());
	}

	public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
		return null;
	}

}
