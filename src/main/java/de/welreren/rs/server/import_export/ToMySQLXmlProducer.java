/*
 * Filters SAX events from DbUnit's XML dataset parser for loading into MySQL. Table name
 * attributes are lowercased. Each column element's text is buffered and passed on when the element
 * ends: lowercased, or replaced by job_terminated when it equals terminated in any case. All other
 * elements and text go to XmlProducer unchanged.
 */
package de.welreren.rs.server.import_export;

import org.dbunit.dataset.xml.XmlProducer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ToMySQLXmlProducer extends XmlProducer {

  private final static String TABLE = "table";
  private final static String TABLE_NAME_ATTRIBUTE = "name";
  private final static String COLUMN = "column";
  private final static String MYSQL_COLUMN_NAME = "job_terminated";
  private final static String COLUMN_NAME = "terminated";

  private StringBuffer columnChars = null;

  public ToMySQLXmlProducer(InputSource aInputSource) {
    super(aInputSource);
  }

  @Override
  public void startElement(String aUri, String aLocalName, String aQName, Attributes aAttributes) throws SAXException {
    Attributes attributes = aAttributes;
    if (TABLE.equals(aQName) && aAttributes != null) {
      // SAX Attributes cannot be changed, so a modifiable copy is made.
      AttributesImpl attrs = new AttributesImpl(attributes);// create modifyable attributes
      int index = attrs.getIndex(TABLE_NAME_ATTRIBUTE);
      if (index >= 0){
        attrs.setValue(index, attrs.getValue(index).toLowerCase());// downcase the table names
      }
      attributes = attrs;
    }
    super.startElement(aUri, aLocalName, aQName, attributes);
    if (COLUMN.equals(aQName)){
      // The buffer is created after the start event is forwarded, so only the column's text is
      // collected.
      columnChars = new StringBuffer();
    }
  }

  @Override
  public void endElement(String aUri, String aLocalName, String aQName) throws SAXException {
    // A non-null buffer means a column element is ending. Its text is emitted once, just before
    // the end event.
    if (columnChars != null){
      if (COLUMN_NAME.equalsIgnoreCase(columnChars.toString())){
        super.characters(MYSQL_COLUMN_NAME.toCharArray(), 0, MYSQL_COLUMN_NAME.length());
      } else {
        super.characters(columnChars.toString().toLowerCase().toCharArray(), 0, columnChars.length());
      }
    }
    super.endElement(aUri, aLocalName, aQName);
    // Resetting the buffer lets text outside column elements, such as row values, pass straight
    // through.
    columnChars=null;
  }

  @Override
  public void characters(char[] aChars, int aStart, int aLength) throws SAXException {
    if (columnChars != null){
      columnChars.append(aChars, aStart, aLength);
    } else {
      super.characters(aChars, aStart, aLength);
    }
  }
  
}
