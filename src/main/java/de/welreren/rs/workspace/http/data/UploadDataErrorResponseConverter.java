/*
 * Writes an UploadDataErrorResponse as XML child elements for the upload servlet's error replies;
 * reading back is not supported, since unmarshal returns null. canConvert compares classes with
 * equals, so only that exact class matches and subclasses do not.
 */
package de.welreren.rs.workspace.http.data;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

public class UploadDataErrorResponseConverter extends AbstractConverter
{
  public UploadDataErrorResponseConverter()
  {

  }

  /**
   * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
   */
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(Class aClass)
  {
    return UploadDataErrorResponse.class.equals(aClass);
  }

  /**
   * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
   */
  @Override
  public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
  {
    // The cast relies on canConvert having limited calls to UploadDataErrorResponse; the four
    // strings are written in the fixed order type, message, code, template.
    UploadDataErrorResponse errorResponse = (UploadDataErrorResponse) aObject;
    
    addString(aWriter, "type", errorResponse.getType());

    addString(aWriter, "message", errorResponse.getMessage());

    addString(aWriter, "code", errorResponse.getCode());

    addString(aWriter, "template", errorResponse.getTemplate());

    // getProperties creates an empty RSProperties on demand, so addProperties never receives null
    // here.
    addProperties(aWriter, errorResponse.getProperties());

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
