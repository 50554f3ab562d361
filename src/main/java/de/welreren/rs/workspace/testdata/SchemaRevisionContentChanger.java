/*
 * Standalone program that overwrites the content of schema revision 300 in the database with a
 * fixed set of test resources and extensions. main calls start, change and stop in that order.
 * start builds a Spring context from the local data source and Derby DAO configuration and keeps
 * the schema revision DAO and the two supplement material DAOs in fields. change loads the
 * revision, replaces its content with what createContent and createResources build, and writes it
 * back, and stop closes the context. All steps share the DAO fields, so change and createResources
 * work only between start and stop.
 */
package de.welreren.rs.workspace.testdata;

import de.welreren.rs.workspace.api.RSDimension;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSLayoutArea;
import de.welreren.rs.workspace.api.RSLocation;
import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSPageOrientation;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSWhiteSpaceLocation;
import de.welreren.rs.workspace.api.RSWhiteSpacePageLocation;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.WhitespaceResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleColumnType;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;
import de.welreren.rs.workspace.api.resource.supplement.LogicalSupplementPage;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.service.material.MaterialDAO;
import de.welreren.rs.workspace.service.schema.SchemaRevisionDAO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SchemaRevisionContentChanger {

  /**
   * Only the data source and Derby DAO bean definitions are loaded, so the program works through
   * DAOs alone.
   */
  private String[] springConfig = new String[] {
                                     "de/welreren/rs/core/spring/ds.local.xml",
                                     "de/welreren/rs/workspace/spring/dao.derby.xml",
                                     };

  /**
   * Set by start and cleared by stop; each DAO field below is taken from this context.
   */
  private ClassPathXmlApplicationContext ctx;
  private SchemaRevisionDAO schemaRevisionDAO;
  private MaterialDAO<RSPhysicalSupplementMaterial> physicalSupplementMaterialDAO;
  private MaterialDAO<RSLogicalSupplementMaterial> logicalSupplementMaterialDAO;

  private void start() throws Exception {
    ctx = new ClassPathXmlApplicationContext(springConfig);
    schemaRevisionDAO = (SchemaRevisionDAO) ctx.getBean("schemaRevisionDAO");
    // These are unchecked casts: getBean returns Object, so the generic material type is not
    // verified here.
    physicalSupplementMaterialDAO = (MaterialDAO<RSPhysicalSupplementMaterial>) ctx.getBean("physicalSupplementMaterialDAO");
    logicalSupplementMaterialDAO = (MaterialDAO<RSLogicalSupplementMaterial>) ctx.getBean("logicalSupplementMaterialDAO");
  }

  private void stop() {
    // ctx is still null when the context constructor in start threw, so close is guarded.
    if (ctx != null) {
      ctx.close();
    }
    // Clearing the fields means any later DAO call raises a NullPointerException instead of
    // reaching a closed context.
    ctx = null;
    schemaRevisionDAO = null;
    physicalSupplementMaterialDAO = null;
    logicalSupplementMaterialDAO = null;
  }
  
  /**
   * Builds eight resources: a binary one, two variables, a rich text, a rule, a physical
   * supplement, a logical supplement and a whitespace resource. Each carries the property aaa=bbb,
   * and all but rt1 use their name as description. The names matter because the extensions in
   * createContent and the supplement and whitespace resources refer to resources by name.
   */
  private List<RSResource<?>> createResources() throws Exception {
    List<RSResource<?>> list = new ArrayList<RSResource<?>>();
    // The binary resource locates its data by the locator 999 with data type PDF. Extension ext1
    // refers to it by the name 1pdf.
    list.add(new RSResource().name("1pdf")
                             .description("1pdf")
                             .addProperty("aaa", "bbb")
                             .content(new BinaryResourceContent()
                                            .dataType("PDF")
                                            .dataLocator("999")));
    // var1 is the name that the rule's column A value, the logical supplement layout area and the
    // whitespace resource all point to.
    list.add(new RSResource().name("var1")
                             .description("var1")
                             .addProperty("aaa", "bbb")
                             .content(new VariableResourceContent()
                                        .value("var1-value")));
    list.add(new RSResource().name("var2")
                             .description("var2")
                             .addProperty("aaa", "bbb")
                             .content(new VariableResourceContent()
                                        .value("var2-value")));  
    list.add(new RSResource().name("rt1")
                             .description("rtd1")
                             .addProperty("aaa", "bbb")
                             .content(new RichTextResourceContent()
                                        .value("<?xml version='1.0' encoding='UTF-8'?><dataset><table name=\"RS_DOCXWORLD_LINK\"><column>ID</column><column>CREATED</column><row><value><![CDATA[2011-02-03 09:30:52.922]]></value></row></table></dataset>")));  
        
    // The rule table has condition column A (STRING, value ${var1}), condition column B (NUMBER,
    // value ${var2}) and result column R. Cells are tied to columns by name. The first line holds
    // * for A, <1000 for B and ${var3} for R. The second line holds * for both conditions and
    // ${var4} for R.
    list.add(new RSResource().name("rule1")
                             .description("rule1")
                             .addProperty("aaa", "bbb")
                             .content(new RuleResourceContent()
                                            .addColumn(new RuleConditionColumn()
                                                         .name("A")
                                                         .value("${var1}")
                                                         .type(RuleColumnType.STRING))
                                            .addColumn(new RuleConditionColumn()
                                                         .name("B")
                                                         .value("${var2}")
                                                         .type(RuleColumnType.NUMBER))
                                            .addColumn(new RuleResultColumn()
                                                          .name("R"))
                                            .addLine(new RuleLine()
                                                            .addCell(new RuleCell()
                                                                       .columnName("A")
                                                                       .value("*"))
                                                            .addCell(new RuleCell()
                                                                       .columnName("B")
                                                                       .value("<1000"))
                                                            .addCell(new RuleCell()
                                                                       .columnName("R")
                                                                       .value("${var3}")))
                                            .addLine(new RuleLine()
                                                            .addCell(new RuleCell()
                                                                       .columnName("A")
                                                                       .value("*"))
                                                            .addCell(new RuleCell()
                                                                       .columnName("B")
                                                                       .value("*"))
                                                            .addCell(new RuleCell()
                                                                       .columnName("R")
                                                                       .value("${var4}")))));
    
    // Material 850 is looked up through the DAO while the list is built, which needs start to have
    // set physicalSupplementMaterialDAO.
    list.add(new RSResource().name("psuppl1")
                             .description("psuppl1")
                             .addProperty("aaa", "bbb")
                             .content(new PhysicalSupplementResourceContent()
                                        .material(physicalSupplementMaterialDAO.selectByID("850"))));
    
    // Material 860 is looked up the same way. The single portrait page holds one layout area that
    // places resource var1 at x 10, y 20 with width 50 and height 10, all passed as strings.
    list.add(new RSResource().name("lsuppl1")
                             .description("lsuppl1")
                             .addProperty("aaa", "bbb")
                             .content(new LogicalSupplementResourceContent()
                                             .material(logicalSupplementMaterialDAO.selectByID("860"))
                                             .addPage(new LogicalSupplementPage()
                                                         .name("page1")
                                                         .orientation(RSPageOrientation.PORTRAIT)
                                                         .addLayoutArea(new RSLayoutArea()
                                                                           .name("layout-area1")
                                                                           .resource("var1")
                                                                           .dimension(new RSDimension()
                                                                                         .height("10")
                                                                                         .width("50"))
                                                                           .location(new RSLocation()
                                                                                         .x("10")
                                                                                         .y("20"))))));
    
    // The whitespace resource refers to var1 with height 25 and width 20, and extension wsext1
    // refers to this resource by the name wsres1.
    list.add(new RSResource().name("wsres1")
                             .description("wsres1")
                             .addProperty("aaa", "bbb")
                             .content(new WhitespaceResourceContent()
                                             .resource("var1")
                                             .dimension(new RSDimension()
                                                             .height("25")
                                                             .width("20"))));
    return list;
  }
  
  private RSSchemaContent createContent() throws Exception {
    RSSchemaContent content = new RSSchemaContent();
    // The raw List cast lets the wildcard-typed resource list pass to setResources without a
    // generic type check.
    content.setResources((List) createResources());
    // ext1 targets two extension points, and its layout area content names resource 1pdf. Every
    // extension added here names its resources, so those names must match the ones made in
    // createResources.
    content.addExtension(new RSExtension()
                               .addTarget("extPoint1:1")
                               .addTarget("extPoint2:2")
                               .name("ext1")
                               .content(new LayoutAreaExtensionContent()
                                              .resourceName("1pdf")));
    // Points the schema content at TX form revision 200, the same revision ID that
    // TXFormRevisionContentChanger edits.
    content.setTxformRevision("200");

    // The physical, logical and whitespace extensions each target one fixed name and list resource
    // psuppl1, lsuppl1 or wsres1 respectively.
    content.addExtension(new RSExtension()
                               .addTarget("PHYSICAL_SUPPLEMENT")
                               .name("physext1")
                               .content(new PhysicalSupplementExtensionContent()
                                              .addResource("psuppl1")));

    content.addExtension(new RSExtension()
                               .addTarget("LOGICAL_SUPPLEMENT")
                               .name("logext1")
                               .content(new LogicalSupplementExtensionContent()
                                              .addResource("lsuppl1")));
    
    // The whitespace extension also sets its placement to page location FIRST and location TOP.
    content.addExtension(new RSExtension()
                               .addTarget("WHITESPACE")
                               .name("wsext1")
                               .content(new WhitespaceExtensionContent()
                                              .addResource("wsres1")
                                              .pageLocation(RSWhiteSpacePageLocation.FIRST)
                                              .location(RSWhiteSpaceLocation.TOP)));
    
    
    return content;
  }
  
  private void change() throws Exception {
    String id = "300";
    // selectByID is cast through the raw RSRevision type to get the schema content type. Only the
    // content is replaced before the same object is passed to update.
    RSRevision<RSSchemaContent> rev = (RSRevision) schemaRevisionDAO.selectByID(id); 
    rev.setContent(createContent());
    schemaRevisionDAO.update(rev);
  }
  
  /**
   * Errors are printed rather than rethrown, so main returns normally even when the change failed.
   * The finally block still runs stop.
   */
  public static void main(String[] aArgs) {
    SchemaRevisionContentChanger test = null;
    
    try {
      test = new SchemaRevisionContentChanger();
      test.start();
      test.change();
      
    } catch (Exception e) {
      e.printStackTrace();
      
    } finally {
      // test is null only if the constructor threw. After a failed start, stop still runs and
      // handles a null ctx.
      if (test != null) {
        test.stop();
      }
    }
  }

}
