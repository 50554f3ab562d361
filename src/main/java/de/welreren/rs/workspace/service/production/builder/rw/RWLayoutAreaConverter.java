/*
 * Writes an RWLayoutArea as XML for XStream: the position and size as x, y, w and h attributes
 * plus the name, and a nested resource element when its content names both an extension and a
 * resource. Reading back returns null.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

/**
 * XStream Marshalling only!
 */
public class RWLayoutAreaConverter extends AbstractConverter {

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public boolean canConvert(Class pType) {
    return RWLayoutArea.class.equals(pType);
  }

  /** {@inheritDoc} */
  public void marshal(Object pObject, HierarchicalStreamWriter pWriter, MarshallingContext pContext) {
    RWLayoutArea layoutArea = (RWLayoutArea)pObject;

    // All attributes are written before the optional child node, since the writer accepts
    // attributes only before children.
    addAttribute(pWriter, "x", layoutArea.getX());
    addAttribute(pWriter, "y", layoutArea.getY());
    addAttribute(pWriter, "w", layoutArea.getWidth());
    addAttribute(pWriter, "h", layoutArea.getHeight());
    addAttribute(pWriter, "name", layoutArea.getName());
    
    // The resource element is written only when the content, its extension name and its resource
    // name are all non-null. Otherwise the area element has no children.
    if (layoutArea.getContent() != null && layoutArea.getContent().getExtensionName() != null && layoutArea.getContent().getResourceName() != null) {
      pWriter.startNode("resource");
      addAttribute(pWriter, "extension", layoutArea.getContent().getExtensionName());
      pWriter.setValue(layoutArea.getContent().getResourceName());
      pWriter.endNode();
    }
  }

  /** {@inheritDoc} */
  public Object unmarshal(HierarchicalStreamReader pReader, UnmarshallingContext pContext) {
    return null;
  }
}
