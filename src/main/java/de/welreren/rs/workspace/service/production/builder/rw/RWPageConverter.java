/*
 * Writes an RWPage as XML for XStream: a name attribute, a medium child holding width and height,
 * then a layoutAreaSet with one layoutArea element per layout area. unmarshal returns null.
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
public class RWPageConverter extends AbstractConverter {

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public boolean canConvert(Class pType) {
    return RWPage.class.equals(pType);
  }

  /** {@inheritDoc} */
  public void marshal(Object pObject, HierarchicalStreamWriter pWriter, MarshallingContext pContext) {
    RWPage page = (RWPage)pObject;
    // The name attribute has to be written before the medium child node is started.
    addAttribute(pWriter, "name", page.getName());
    pWriter.startNode("medium");
    addAttribute(pWriter, "width", page.getWidth());
    addAttribute(pWriter, "height", page.getHeight());
    pWriter.endNode();
    // getLayoutAreas creates an empty list when none is set, so the collection helper always
    // receives a list, which may be empty.
    addDefaultCollection(pWriter, pContext, "layoutAreaSet", "layoutArea", page.getLayoutAreas());
  }

  /** {@inheritDoc} */
  public Object unmarshal(HierarchicalStreamReader pReader, UnmarshallingContext pContext) {
    return null;
  }
}
