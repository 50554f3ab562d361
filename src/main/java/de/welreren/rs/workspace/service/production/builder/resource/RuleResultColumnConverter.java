/*
 * Writes a rule result column to XML through XStream by marking the element with a type attribute
 * of "result" and adding the column name as a child through the shared addDefault helper. Reading
 * back is not supported and yields null.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

/**
 * XStream marshalling for the result description in the {@link RuleResultColumn}
 */
public class RuleResultColumnConverter extends AbstractConverter {

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public boolean canConvert(Class pType) {
    // The class must match exactly, so subclasses of RuleResultColumn are not picked up by this
    // converter.
    return pType.equals(RuleResultColumn.class);
  }

  /** {@inheritDoc} */
  public void marshal(Object pValue, HierarchicalStreamWriter pWriter, MarshallingContext pContext) {
    // The attribute is written before the name child is started because XStream writers take
    // attributes only before any child node.
    pWriter.addAttribute("type", "result");
    RuleResultColumn column = (RuleResultColumn) pValue;
    addDefault(pWriter, pContext, "name", column.getName());
  }

  /** {@inheritDoc} */
  public Object unmarshal(HierarchicalStreamReader pReader, UnmarshallingContext pContext) {
    return null;
  }
}
