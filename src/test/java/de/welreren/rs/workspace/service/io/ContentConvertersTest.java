/*
 * Checks revision contents by writing them to XML with XStream and reading them back, then
 * comparing their fields with what was built. xstream builds a fresh instance for each test, with
 * the schema, library and resource converters and the "resource" alias. One test covers schema
 * content with all four kinds of extension. The other covers library content and two resources,
 * each written on its own.
 */
package de.welreren.rs.workspace.service.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSWhiteSpaceLocation;
import de.welreren.rs.workspace.api.RSWhiteSpacePageLocation;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.service.io.library.RSLibraryContentConverter;
import de.welreren.rs.workspace.service.io.resource.RSResourceConverter;
import de.welreren.rs.workspace.service.io.schema.RSSchemaContentConverter;

import java.util.Arrays;

import com.thoughtworks.xstream.XStream;

import org.junit.Test;

/**
 * Revision contents written and read back with the converters the import and export use.
 */
public class ContentConvertersTest {

  /**
   * Converters registered at the default priority are tried ahead of XStream's reflection-based
   * fallback for the types they accept.
   */
  private static XStream xstream() {
    XStream xstream = XStreamFactory.getXStream();
    xstream.registerConverter(new RSSchemaContentConverter());
    xstream.registerConverter(new RSLibraryContentConverter());
    xstream.registerConverter(new RSResourceConverter());
    // This alias maps the "resource" element name to RSResource, which is the type the resource
    // round trips are read back as.
    xstream.alias("resource", RSResource.class);
    return xstream;
  }

  @Test
  public void schemaContentWithExtensions() {
    RSSchemaContent content = new RSSchemaContent();
    content.setResourceOverrideAllowed(true);
    // Adds one extension of each kind: a layout area, a physical supplement, a logical supplement
    // and a whitespace extension. The reads below then check each kind through its own typed
    // getter.
    content.addExtension(new RSExtension<LayoutAreaExtensionContent>().name("logo")
        .content(new LayoutAreaExtensionContent().resourceName("logo.png")).addTarget("page1"));
    PhysicalSupplementExtensionContent physical = new PhysicalSupplementExtensionContent();
    // Condition, optional flag and resource name are all set on the one physical supplement
    // object.
    physical.condition("country == 'DE'").optional(true).addResource("flyer");
    content.addExtension(new RSExtension<PhysicalSupplementExtensionContent>().name("flyer").content(physical));
    LogicalSupplementExtensionContent logical = new LogicalSupplementExtensionContent();
    logical.addResource("terms");
    content.addExtension(new RSExtension<LogicalSupplementExtensionContent>().name("terms").content(logical));
    WhitespaceExtensionContent whitespace = new WhitespaceExtensionContent();
    // The whitespace extension carries resource "ad", page location LAST, location TOP and the
    // part name "footer". Each of these is asserted after the read.
    whitespace.addResource("ad").pageLocation(RSWhiteSpacePageLocation.LAST).location(RSWhiteSpaceLocation.TOP)
        .partNames(Arrays.asList("footer"));
    content.addExtension(new RSExtension<WhitespaceExtensionContent>().name("ad").content(whitespace));

    XStream xstream = xstream();
    RSSchemaContent read = (RSSchemaContent) xstream.fromXML(xstream.toXML(content));

    assertTrue(read.isResourceOverrideAllowed());
    // 4 is the total of all kinds together. Each typed list below holds one entry, read at index
    // 0.
    assertEquals(4, read.getExtensions().size());
    LayoutAreaExtensionContent layoutArea = read.getLayoutAreaExtensions().get(0).getContent();
    assertEquals("logo.png", layoutArea.getResourceName());
    // The target "page1", added through addTarget, must survive the round trip.
    assertTrue(read.getLayoutAreaExtensions().get(0).containsTarget("page1"));
    PhysicalSupplementExtensionContent readPhysical = read.getPhysicalSupplementExtensions().get(0).getContent();
    assertEquals("country == 'DE'", readPhysical.getCondition());
    assertTrue(readPhysical.isOptional());
    assertEquals(Arrays.asList("flyer"), readPhysical.getResources());
    assertEquals(Arrays.asList("terms"), read.getLogicalSupplementExtensions().get(0).getContent().getResources());
    WhitespaceExtensionContent readWhitespace = read.getWhitespaceExtensions().get(0).getContent();
    assertEquals(RSWhiteSpacePageLocation.LAST, readWhitespace.getPageLocation());
    assertEquals(RSWhiteSpaceLocation.TOP, readWhitespace.getLocation());
    assertEquals(Arrays.asList("footer"), readWhitespace.getPartNames());
    assertEquals(Arrays.asList("ad"), readWhitespace.getResources());
  }

  @Test
  public void libraryContentWithRichTextAndVariableResources() {
    RSLibraryContent content = new RSLibraryContent();
    // The required resource carries a description and one property, "k" with the value "v". Both
    // are checked after the read.
    content.addRequiredResource(new RSRequiredResource().name("address").description("sender").addProperty("k", "v"));
    // The two resources are not added to the library. Each one is written and read back separately
    // below.
    RSResource<RichTextResourceContent> text = new RSResource<RichTextResourceContent>().name("greeting")
        .description("first line").content(new RichTextResourceContent().value("<b>Hello</b>"));
    RSResource<VariableResourceContent> variable = new RSResource<VariableResourceContent>().name("customer")
        .content(new VariableResourceContent().value("${customer.name}"));

    XStream xstream = xstream();
    RSLibraryContent read = (RSLibraryContent) xstream.fromXML(xstream.toXML(content));
    // The required resource is looked up by its name "address".
    RSRequiredResource required = read.getRequiredResource("address");
    assertEquals("sender", required.getDescription());
    assertEquals("v", required.getProperties().get("k"));

    // The read result is cast to RSResource<?>, and its content is then cast to the expected
    // content class.
    RSResource<?> readText = (RSResource<?>) xstream.fromXML(xstream.toXML(text));
    assertEquals("greeting", readText.getName());
    assertEquals("first line", readText.getDescription());
    // The markup "<b>Hello</b>" must come back as the same text after being escaped into XML.
    assertEquals("<b>Hello</b>", ((RichTextResourceContent) readText.getContent()).getValue());
    RSResource<?> readVariable = (RSResource<?>) xstream.fromXML(xstream.toXML(variable));
    // The placeholder text "${customer.name}" must be kept literally and not resolved.
    assertEquals("${customer.name}", ((VariableResourceContent) readVariable.getContent()).getValue());
  }
}
