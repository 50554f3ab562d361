/*
 * Writes an RSMaterial as XML child nodes for XStream in one direction only, since unmarshal
 * returns null. canConvert accepts RSMaterial and every subtype. marshal adds fold-type and
 * fold-layers only when the material is an RSPhysicalSupplementMaterial. Both supplement builders
 * register an instance on the shared XSTREAM.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSMaterial;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;

/**
 * Konverter-Klasse für einen RSMaterial.
 * 
 */
public class MaterialConverter extends AbstractConverter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.rs.core.xstream.AbstractConverter#canConvert(java.lang.Class)
	 */
	public boolean canConvert(Class aClass) {
		// Uses isAssignableFrom rather than equals, so subclasses of RSMaterial, physical
		// supplement materials among them, are handled here too.
		return RSMaterial.class.isAssignableFrom(aClass);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter,
	 * com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RSMaterial material = (RSMaterial)aObject;
		// Elements are written in this fixed order: name, description, properties, dimension,
		// weight, preview.
		addString(aWriter, "name", material.getName());
		addString(aWriter, "description", material.getDescription());
		addProperties(aWriter, material.getProperties());
		addDefault(aWriter, aContext, "dimension", material.getDimension());
		addDefault(aWriter, aContext, "weight", material.getWeight());
		addString(aWriter, "preview", material.getPreviewLocator());

		if (material instanceof RSPhysicalSupplementMaterial) {
			RSPhysicalSupplementMaterial m = (RSPhysicalSupplementMaterial)material;
			// toString is called directly on the fold type, so a physical supplement material
			// needs a non-null fold type here.
			addString(aWriter, "fold-type", m.getFoldType().toString());
			addNumber(aWriter, "fold-layers", m.getFoldLayers());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
	 * com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		// NO UNMARSHAL
		return null;
	}
}
