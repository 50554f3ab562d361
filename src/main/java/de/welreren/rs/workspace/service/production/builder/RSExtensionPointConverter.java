/*
 * XStream converter that writes an RSExtensionPoint as name and description, followed by a type
 * tag and its content. marshal picks the tag from the content's runtime class.
 * Physical-supplement, logical-supplement and whitespace content is written under a content node
 * via addDefault. Any other non-null content gets type unknown with no content node, and null
 * content gets neither element.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.extensionpoint.LogicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.PhysicalSupplementExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.RSExtensionPointContent;
import de.welreren.rs.workspace.api.extensionpoint.WhitespaceExtensionPointContent;

public class RSExtensionPointConverter extends AbstractConverter {
  public RSExtensionPointConverter() {
  }

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class aClass) {
    // Uses equals rather than isAssignableFrom, so subclasses of RSExtensionPoint are not claimed
    // by this converter.
    return RSExtensionPoint.class.equals(aClass);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    RSExtensionPoint extensionPoint = (RSExtensionPoint) aObject;
    // Read once up front; every branch below tests this same reference.
    RSExtensionPointContent content = extensionPoint.getContent();
    
    addString(aWriter, "name", extensionPoint.getName());
    addString(aWriter, "description", extensionPoint.getDescription());
    
    // The first matching instanceof wins, which only matters if a content class is a subtype of
    // more than one of these types.
    if (content instanceof PhysicalSupplementExtensionPointContent) {
      PhysicalSupplementExtensionPointContent physicalSupplementContent =
        (PhysicalSupplementExtensionPointContent)content;
      addString(aWriter, "type", "physical-supplement");
      addDefault(aWriter, aContext, "content", physicalSupplementContent);
    } else if (content instanceof LogicalSupplementExtensionPointContent) {
      LogicalSupplementExtensionPointContent logicalSupplementContent =
        (LogicalSupplementExtensionPointContent)content;
      addString(aWriter, "type", "logical-supplement");
      addDefault(aWriter, aContext, "content", logicalSupplementContent);
    } else if (content instanceof WhitespaceExtensionPointContent) {
      WhitespaceExtensionPointContent whitespaceContent =
        (WhitespaceExtensionPointContent)content;
      addString(aWriter, "type", "whitespace");
      addDefault(aWriter, aContext, "content", whitespaceContent);
    } else if (content != null) {
      addString(aWriter, "type", "unknown");
    }
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
    // not implemented
    return null;
  }
}
