/*
 * Reads a vol file as XML when the element is interpreted and registers the resulting VolFile as
 * this element's object. compile stores the required "path" expression and an optional "overwrite"
 * flag, and interpret evaluates both at run time. Parsing goes through the shared XSTREAM
 * instance, and its registered VolFileConverter walks the XML by hand. The FileLink value becomes
 * the file, and each named variable becomes an upper-cased key. For example, FileLink "/data/x"
 * plus a variable named " Lang " with value "de" gives the key "LANG", so getVar("lang") returns
 * "de".
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class VolFileElement extends AbstractElementCompiler {
  /**
   * XStream starts with no allowed types and then allows only VolFile, so a vol file cannot create
   * any other class. The root element is "vol".
   */
  private static final XStream XSTREAM;

  static {
    XSTREAM = new XStream();
    XSTREAM.addPermission(NoTypePermission.NONE);
    XSTREAM.allowTypes(new Class[] { VolFile.class });
    // VolFile objects are built by VolFileConverter.unmarshal, which reads the child elements
    // itself and calls the private constructor.
    XSTREAM.registerConverter(new VolFileConverter());
    XSTREAM.alias("vol", VolFile.class);
  }

  public VolFileElement() {
  }

  public void compile(
    final RCMLElement aElement,
    final CompilerContext aContext
  ) throws RCMLCompilerException {
    CompiledVolFileElement element = new CompiledVolFileElement(aElement);

    element.pathExpression = new StringExpression(aElement.requiredAttribute("path"));
    // overwrite defaults to false.
    element.overwriteExpression = new BooleanExpression(aElement.attribute("overwrite"), false);

    aContext.addCompiledElement(element);
  }

  // =========================================================================
  // Compiled element implementation
  // =========================================================================

  class CompiledVolFileElement extends AbstractCompiledElement {
    private StringExpression pathExpression;
    private BooleanExpression overwriteExpression;

    protected CompiledVolFileElement(RCMLElement aElement) {
      super(aElement);
    }

    // =======================================================================
    // AbstractCompiledElement implementation
    // =======================================================================

    public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
      // A null path makes the FileInputStream constructor throw a NullPointerException, which the
      // Throwable catch below wraps with the message ending in "null".
      String path = pathExpression.evaluate(aContext);

      try {
        VolFile volFile;
        // The stream is closed before the object is registered.
        try (FileInputStream in = new FileInputStream(path)) {
          // If the document's root maps to any type other than VolFile, the permissions refuse it
          // and the error is wrapped below as an unreadable vol file.
          volFile = (VolFile)XSTREAM.fromXML(in);
        }
        // overwrite true replaces an object that is already registered; false uses
        // registerElementObject.
        if (overwriteExpression.evaluate(aContext)) {
          replaceAndRegisterElementObject(aContext, volFile);
        }
        else {
          registerElementObject(aContext, volFile);
        }
      }
      catch (RCMLRuntimeException e) {
        // Runtime exceptions from the interpreter pass through unwrapped; every other failure is
        // wrapped with the path.
        throw e;
      }
      catch (Throwable t) {
        throw new RCMLRuntimeException("can not read vol-file: " + path, t);
      }
    }
  }

  /**
   * The variable map is copied. Keys are stored upper-cased and trimmed, and lookups normalise
   * names the same way, so lookup is case-insensitive.
   */
  static class VolFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private final File fileLink;
    private final Map<String, String> vars;
    private VolFile(
      File aFile,
      Map<String, String> aVariables
    ) {
      vars = new HashMap<String, String>(aVariables);
      fileLink = aFile;
    }

    public File getFileLink() {
      return fileLink;
    }

    public String getVariable(String aName) {
      return getVariable(aName, "");
    }

    /**
     * A null or blank name throws. A missing variable returns aDefault; the one-argument form uses
     * "".
     */
    public String getVariable(String aName, String aDefault) {
      if (aName == null) {
        throw new IllegalArgumentException("variable-name can't be NULL");
      }

      // The converter normalises names the same way, with the same default-locale toUpperCase, so
      // stored keys and lookups agree.
      String name = aName.toUpperCase().trim();
      if (name.length() == 0) {
        throw new IllegalArgumentException("variable-name can't be empty");
      }

      String val = vars.get(name);

      return (val != null ? val : aDefault);
    }

    // handy short-forms

    public String getVar(String aName) {
      return getVariable(aName);
    }

    public String getVar(String aName, String aDefault) {
      return getVariable(aName, aDefault);
    }
  }

  static class VolFileConverter implements Converter {
    /**
     * Only the exact VolFile class matches; subclasses are not handled by this converter.
     */
    public boolean canConvert(Class aClass) {
      return VolFile.class.equals(aClass);
    }
    
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
    }
  
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
      // A vol file without a FileLink child links to "."; if FileLink appears more than once, the
      // last one wins.
      String filePath = ".";
      Map<String, String> variables = new HashMap<String, String>();

      while (aReader.hasMoreChildren()) {
        aReader.moveDown();

        String nodeName = aReader.getNodeName();
        if ("FileLink".equals(nodeName)) {
          filePath = aReader.getValue();
        }
        else if ("variables".equals(nodeName)) {
          String value = "", name = "";

          while (aReader.hasMoreChildren()) {
            aReader.moveDown();

            if ("variable".equals(aReader.getNodeName())) {
              // If a variable has no name attribute, getAttribute returns null and this call
              // throws; interpret then reports the file as unreadable.
              name = aReader.getAttribute("name").toUpperCase().trim();
              // Reset for each variable, so a variable with no value child is stored as "".
              value = "";

              while (aReader.hasMoreChildren()) {
                aReader.moveDown();

                if ("value".equals(aReader.getNodeName())) {
                  // If a variable has several value children, the last one is kept.
                  value = aReader.getValue();
                }

                aReader.moveUp();
              }
              // A name that is blank after trimming is dropped. A repeated name overwrites the
              // earlier entry, so the later variable wins.
              if (name.length() > 0) {
                variables.put(name, value);
              }
            }

            // Every moveDown is paired with a moveUp, which returns the reader to the parent.
            // Child elements with unknown names are skipped this way.
            aReader.moveUp();
          }
        }

        aReader.moveUp();
      }

      return new VolFile(new File(filePath), variables);
    }
  }
}
