package de.welreren.rs.server.import_export;

import org.dbunit.dataset.xml.XmlProducer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a data set written from MySQL for another database. It drops the rs_system_lock table with
 * all its children and renames the column job_terminated, in any case, to terminated.
 */
public class FromMySQLXmlProducer extends XmlProducer {
  private static final String TABLE = "table";
  private final static String TABLE_NAME_ATTRIBUTE = "name";
  private static final String MYSQL_TABLE = "rs_system_lock";
  private static final String COLUMN = "column";
  private final static String MYSQL_COLUMN_NAME = "job_terminated";
  private final static String COLUMN_NAME = "terminated";

  private StringBuffer columnChars = null;

  //if a table should be removed from an import then set the ignoreTableDepth, 
  //it indicates where the last ignored child is ending
  private int ignoreTableDepth = 0;

  public FromMySQLXmlProducer(InputSource aInputSource) {
    super(aInputSource);
  }

  @Override
  public void startElement(String aUri, String aLocalName, String aQName, Attributes aAttributes) throws SAXException {

    //during ignoring a table we also ignore all children until the ignored table is ended
    if (ignoreTableDepth > 0) {
      // This counts nesting while skipping. For example, the table start sets 1, a child column
      // start makes 2, its end 1 and the table end 0, after which elements pass through again.
      ignoreTableDepth++;
      //ignore all of the table and its children
    } else {
      //check if it is the table, which is to be ignored
      if (TABLE.equals(aQName) && aAttributes != null &&
          MYSQL_TABLE.equalsIgnoreCase(aAttributes.getValue(TABLE_NAME_ATTRIBUTE))) {
        ignoreTableDepth = 1;// now we should ignore all other elements in the table
      } else {
        //it is not the table to be ignored, so pass it through
        super.startElement(aUri, aLocalName, aQName, aAttributes);
      }
      // Column text is buffered so the name can be compared whole, since SAX may deliver it in
      // several chunks.
      if (COLUMN.equals(aQName)) {
        //initialize the StringBuffer when the next column name starts
        columnChars = new StringBuffer();
      }
    }
  }

  @Override
  public void endElement(String aUri, String aLocalName, String aQName) throws SAXException {
    if (ignoreTableDepth <= 0) {
      //if the column chars are not initialized a table element has ended
      if (columnChars != null) {
        if (MYSQL_COLUMN_NAME.equalsIgnoreCase(columnChars.toString())) {
          //if there is need to replace a column name then it can be done here
          super.characters(COLUMN_NAME.toCharArray(), 0, COLUMN_NAME.length());
        } else {
          //write out the column chars as it was
          super.characters(columnChars.toString().toCharArray(), 0, columnChars.length());
        }
      }
      super.endElement(aUri, aLocalName, aQName);
      //finally set back the buffer to indicate we are out of a table element
      columnChars = null;
    }
    // Outside a skipped table this takes the counter below zero. Every check treats zero or less
    // as not skipping.
    ignoreTableDepth--;// when in ignore mode this counts down to the end of the ignored table
  }

  @Override
  public void characters(char[] aChars, int aStart, int aLength) throws SAXException {
    if (ignoreTableDepth <= 0) {
      if (columnChars != null) {
        //when columnChars is initialized it means we are between the columns
        columnChars.append(aChars, aStart, aLength);
      } else {
        //here it is a table element's char
        super.characters(aChars, aStart, aLength);
      }
    }
  }

}
