/*
 * Writes an RWForm as XML for XStream: the id as an attribute, then txform, schema, a pageSet of
 * page elements, supplementSet and whitespaceSet as children, each converted through the
 * marshalling context. unmarshal returns null.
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
public class RWFormConverter extends AbstractConverter {

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public boolean canConvert(Class pType) {
    return RWForm.class.equals(pType);
  }

  /** {@inheritDoc} */
  public void marshal(Object pObject, HierarchicalStreamWriter pWriter, MarshallingContext pContext) {
    RWForm form = (RWForm)pObject;
    
    // The id attribute has to come first, before any text or child node is written.
    addAttribute(pWriter, "id", form.getID());
    // Text values set between the children add line breaks and two-space indentation to the
    // output.
    pWriter.setValue("\n  ");
    addDefault(pWriter, pContext, "txform", form.getTxform());
    pWriter.setValue("\n\n  ");
    addDefault(pWriter, pContext, "schema", form.getSchema());
    pWriter.setValue("\n\n  ");
    addDefaultCollection(pWriter, pContext, "pageSet", "page", form.getPages());
    pWriter.setValue("\n\n  ");
    addDefault(pWriter, pContext, "supplementSet", form.getSupplements());
    pWriter.setValue("\n\n  ");
    addDefault(pWriter, pContext, "whitespaceSet", form.getWhitespaces());
  }

  /** {@inheritDoc} */
  public Object unmarshal(HierarchicalStreamReader pReader, UnmarshallingContext pContext) {
    return null;
  }
}
