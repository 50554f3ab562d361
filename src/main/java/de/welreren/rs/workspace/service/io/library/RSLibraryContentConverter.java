/*
 * Maps a library's content to and from XML: marshal writes one required-resources element with a
 * required-resource element per entry, each holding name, description and properties, and
 * unmarshal walks the same tree back into a new RSLibraryContent. The read order in unmarshal must
 * mirror the write order in marshal, because values are pulled from consecutive child elements.
 */
package de.welreren.rs.workspace.service.io.library;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.library.RSLibraryContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RSLibraryContentConverter extends AbstractIOConverter {

    @SuppressWarnings({"rawtypes"})
    public boolean canConvert(Class aClass) {
	return RSLibraryContent.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
	RSLibraryContent libraryContent = (RSLibraryContent) aObject;

	// required resources
	aWriter.startNode("required-resources");
	// Each entry becomes one required-resource element; an empty list still writes an empty
	// required-resources wrapper.
	for (RSRequiredResource requiredResource : libraryContent.getRequiredResources()) {
	    aWriter.startNode("required-resource");
	    addString(aWriter, "name", requiredResource.getName());
	    addString(aWriter, "description", requiredResource.getDescription());
	    addProperties(aWriter, requiredResource.getProperties());
	    aWriter.endNode();
	}
	aWriter.endNode();
    }

    @SuppressWarnings("unused")
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
	RSLibraryContent libraryContent = new RSLibraryContent();

	List<RSRequiredResource> requiredResources = new ArrayList<RSRequiredResource>();
	// Assumes the first child is the required-resources wrapper; with no entries the loop is
	// skipped and an empty list is set.
	aReader.moveDown(); // required-resources
	while (aReader.hasMoreChildren()) {
	    aReader.moveDown(); // required-resource
	    // Name, description, then properties, the same sequence marshal writes, since each getter
	    // consumes the next child element.
	    String name = AbstractIOConverter.getString(aReader);
	    String description = AbstractIOConverter.getString(aReader);
	    Map<String, String> properties = AbstractIOConverter.getProperties(aReader);

	    RSRequiredResource requiredResource = new RSRequiredResource();
	    requiredResource.setName(name);
	    requiredResource.setDescription(description);
	    requiredResource.setProperties(properties);

	    aReader.moveUp();
	    requiredResources.add(requiredResource);
	}
	aReader.moveUp();
	libraryContent.setRequiredResources(requiredResources);

	return libraryContent;
    }
}
