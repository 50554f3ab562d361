/*
 * Serializes an UploadDataResponse to XML: id, name, size and created date as simple elements,
 * then a properties element holding one property element per entry. marshal only casts and
 * delegates to the protected marshalUploadDataResponse, so a subclass can reuse or extend the
 * layout. Unmarshalling is not supported and returns null.
 */
package de.welreren.rs.workspace.http.data;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

import java.util.Map;
import java.util.Properties;

public class UploadDataResponseConverter extends AbstractConverter
{

  public UploadDataResponseConverter()
  {

  }

  /**
   * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
   */
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class aClass)
  {
    return UploadDataResponse.class.equals(aClass);
  }
  
  protected void marshalUploadDataResponse(UploadDataResponse aResponse, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
  {
    addString(aWriter, "id", aResponse.getID());
    
    addString(aWriter, "name", aResponse.getName());
    
    addNumber(aWriter, "size", aResponse.getSize());
    
    addDate(aWriter, "created", getSimpleDateFormat(), aResponse.getCreated());
    
    // The properties element is always opened and closed, so a null or empty Properties still
    // produces an empty properties element.
    aWriter.startNode("properties");
    Properties properties = aResponse.getProperties();
    if (properties != null)
    {
      // Entries follow the iteration order of the Properties table, not the order in which they
      // were set.
      for (Map.Entry<Object, Object> property : properties.entrySet())
      {
        aWriter.startNode("property");
        // Any null key or value is written as an empty string; an entry a=1 becomes a property
        // element with attribute name="a" and text 1.
        String key = property.getKey() == null ? "" : property.getKey().toString();
        String value = property.getValue() == null ? "" : property.getValue().toString();
        aWriter.addAttribute("name", key);
        aWriter.setValue(value);
        aWriter.endNode();
      }
    }
    aWriter.endNode();  
  }

  /**
   * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
   */
  @Override
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
  {
    marshalUploadDataResponse((UploadDataResponse) aObject, aWriter, aContext);

  }

  /**
   * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
   */
  @Override
  public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext)
  {
    // not used
    return null;
  }

}
