/*
 * Parses an XML response document into an RWResponse, from either a string or a file read as
 * UTF-8. Both entry points share one reader setup and one document walk. Each of the files,
 * logFiles, variables and result sections is optional, and an absent section leaves the response's
 * defaults in place. The file is closed in a finally block even when parsing fails.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.rw;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RWResponseBuilder {
  public static RWResponse build(String aString) throws Exception {
    return build(createReader().read(new StringReader(aString)));
  }
  public static RWResponse build(File aFile) throws Exception {
    FileInputStream in = new FileInputStream(aFile);
    try {
      // The charset is fixed to UTF-8 here rather than taken from the document's XML declaration,
      // because a Reader is passed instead of the raw stream.
      return build(createReader().read(new InputStreamReader(in, "UTF-8")));
    } finally {
      in.close();
    }
  }
  
  // reader that does not resolve external entities or DTDs
  private static SAXReader createReader() throws Exception {
    SAXReader reader = new SAXReader();
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return reader;
  }
  
  /**
   * Returns null for an absent attribute instead of throwing, so callers store null fields.
   */
  private static String attribute(Element aElement, String aAttribute) {
    Attribute a = aElement.attribute(aAttribute);
    return a != null ? a.getValue() : null;
  }
  
  private static RWResponse build(Document aDocument) throws Exception {
    RWResponse response = new RWResponse();
    Element root = aDocument.getRootElement();
    
    Element files = root.element("files");
    if (files != null) {
      // Only direct "file" children are read; other child elements are skipped.
      for (Iterator i = files.elementIterator("file"); i.hasNext(); ) {
        Element next = (Element)i.next();
        response.addFile(attribute(next, "href"), attribute(next, "type"));
      }
    }
    
    Element logs = root.element("logFiles");
    if (logs != null) {
      for (Iterator i = logs.elementIterator("file"); i.hasNext(); ) {
        Element next = (Element)i.next();
        response.addLogFile(attribute(next, "href"), attribute(next, "type"));
      }
    }
    
    Element vars = root.element("variables");
    if (vars != null) {
      for (Iterator i = vars.elementIterator("variable"); i.hasNext(); ) {
        Element next = (Element)i.next();
        // The whole text of the variable element becomes the value, untrimmed. A repeated name
        // overwrites the earlier value.
        response.setVariable(attribute(next, "name"), next.getText());
      }
    }
    Element result = root.element("result");
    if (result != null) {
      // Once a result element exists, returnCode must be present and numeric; a missing one makes
      // Integer.valueOf throw NumberFormatException.
      response.setReturnCode(Integer.valueOf(attribute(result, "returnCode")));
      response.setLocale(attribute(result, "locale"));
      response.setPriority(attribute(result, "priority"));
      // Trimmed text, so whitespace around the message in the XML is dropped.
      response.setMessage(result.getTextTrim());
    }
    
    return response;
  }
  
  public static void main(String[] args) throws Exception {
    // Reads "rw.response" relative to the working directory and prints the object using its
    // default toString.
    RWResponse r = build(new File("rw.response"));
    System.out.println("ok: " + r);

  }

}
