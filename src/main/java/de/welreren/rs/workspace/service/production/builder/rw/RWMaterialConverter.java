/*
 * Writes any RSMaterial, subclasses included, as attributes only: dimensions with an mm suffix,
 * weight with a g suffix, and the name and description. Physical supplement materials also get
 * fold type and fold layers. No child nodes are written, and unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSMaterial;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;

/**
 * Converter for {@link RSMaterial}.
 */
public class RWMaterialConverter extends AbstractConverter {

  private static final String LENGTH_DIMENSION = "mm";
  private static final String WEIGHT_DIMENSION = "g";
  
  /** {@inheritDoc} */
  public boolean canConvert(Class aClass) {
    // This uses isAssignableFrom rather than an exact class match, so RSPhysicalSupplementMaterial
    // and other subtypes are handled here too.
    return RSMaterial.class.isAssignableFrom(aClass);
  }

  /** {@inheritDoc} */
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    RSMaterial material = (RSMaterial)aObject;

    if (material.getDimension() != null) {
      // The unit is appended with no space, so a width that String.valueOf prints as 210 becomes
      // "210mm".
      addAttribute(aWriter, "width", new StringBuilder(String.valueOf(material.getDimension().getWidth())).append(LENGTH_DIMENSION).toString());
      addAttribute(aWriter, "height", new StringBuilder(String.valueOf(material.getDimension().getHeight())).append(LENGTH_DIMENSION).toString());
      addAttribute(aWriter, "thickness", new StringBuilder(String.valueOf(material.getDimension().getThickness())).append(LENGTH_DIMENSION).toString());
    }
    // The weight attribute is left out entirely when no weight is set. Otherwise its value gets
    // the g suffix.
    if (material.getWeight() != null) {
      addAttribute(aWriter, "weight", new StringBuilder(String.valueOf(material.getWeight().getValue())).append(WEIGHT_DIMENSION).toString());
    }
    addAttribute(aWriter, "name", material.getName());
    addAttribute(aWriter, "description", material.getDescription());
    
    // handle the physical supplement part if given
    if (material instanceof RSPhysicalSupplementMaterial) {
      RSPhysicalSupplementMaterial m = (RSPhysicalSupplementMaterial)material;

      // The fold type is written in its toString form, and the layer count as a decimal string.
      addAttribute(aWriter, "foldType", m.getFoldType().toString());
      addAttribute(aWriter, "foldLayers", String.valueOf(m.getFoldLayers()));
    }
  }
  
  /** {@inheritDoc} */
  public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
    return null;
  }
}
