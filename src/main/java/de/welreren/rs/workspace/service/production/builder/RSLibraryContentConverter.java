/*
 * XStream converter that writes RSLibraryContent as two lists, required-resources and resources,
 * where each entry holds a name, a description and properties. Resources also record the simple
 * class name of their content rather than the content itself; content of class java.lang.String,
 * for example, is written as String.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.library.RSLibraryContent;

public class RSLibraryContentConverter extends AbstractConverter {
  public RSLibraryContentConverter() {
  }

  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class aClass) {
    // Exact class match only; subclasses of RSLibraryContent are left to other converters.
    return RSLibraryContent.class.equals(aClass);
  }

  @Override
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    RSLibraryContent content = (RSLibraryContent)aObject;
    
    // The outer node is written even when the list is empty, giving an element with no children.
    aWriter.startNode("required-resources");
    for (RSRequiredResource next : content.getRequiredResources()) {
      aWriter.startNode("required-resource");
      this.addString(aWriter, "name", next.getName());
      this.addString(aWriter, "description", next.getDescription());
      this.addProperties(aWriter, next.getProperties());
      aWriter.endNode();
    }
    aWriter.endNode();
    
    aWriter.startNode("resources");
    for (RSResource<?> next : content.getResources()) {
      aWriter.startNode("resource");
      this.addString(aWriter, "name", next.getName());
      this.addString(aWriter, "description", next.getDescription());
      // getContent is dereferenced here, so a resource whose content is null makes marshalling
      // throw a NullPointerException.
      this.addString(aWriter, "content-class", next.getContent().getClass().getSimpleName());
      this.addProperties(aWriter, next.getProperties());
      // Each resource node is closed before the next is opened, keeping the entries siblings under
      // resources.
      aWriter.endNode();      
    }
    aWriter.endNode();
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader aWriter, UnmarshallingContext aContext) {
    // not implemented
    return null;
  }
}
