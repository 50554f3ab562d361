/*
 * Standalone program that rewrites a stored schema revision. start() opens a Spring context and
 * fetches the revision DAO. create() builds fresh content and properties and writes them onto the
 * loaded revision through that DAO. stop() closes the context. main calls the three in that order,
 * and create() depends on the fields that start() sets.
 */
package de.welreren.rs.workspace.testdata;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleColumnType;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.service.schema.SchemaRevisionDAO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Despite the name, nothing new is inserted: schema revision "302" is loaded, its content and
 * properties are replaced, and it is saved. SchemaRevisionReader builds its bundle from this
 * revision.
 */
public class SchemaRevisionContentCreater {

  /**
   * Only the local data source and the Derby DAO beans are loaded, so the update goes straight to
   * the DAO with no service-layer checks in between.
   */
  private String[] springConfig = new String[] {
                                     "de/welreren/rs/core/spring/ds.local.xml",
                                     "de/welreren/rs/workspace/spring/dao.derby.xml",
                                     };

  /**
   * Set by start() and cleared by stop(); it is null outside that window.
   */
  private ClassPathXmlApplicationContext ctx;
  /**
   * create() dereferences this field, so start() must have run first or the call fails with a
   * NullPointerException.
   */
  private SchemaRevisionDAO schemaRevisionDAO;

  /**
   * If the context fails to load, ctx stays null and the exception goes up to main.
   */
  private void start() throws Exception {
    ctx = new ClassPathXmlApplicationContext(springConfig);
    schemaRevisionDAO = (SchemaRevisionDAO) ctx.getBean("schemaRevisionDAO");
  }

  /**
   * The null check lets this run from main's finally block even when start() threw before ctx was
   * assigned.
   */
  private void stop() {
    if (ctx != null) {
      ctx.close();
    }
    ctx = null;
    // Clearing both fields means a later create() without a new start() fails instead of using a
    // closed context.
    schemaRevisionDAO = null;
  }
  
  /**
   * Builds four resources: a binary one, two variables and a rule. No supplement or whitespace
   * resources are built, so no material DAO is needed and no material rows have to exist in the
   * database.
   */
  private List<RSResource<?>> createResources() throws Exception {
    List<RSResource<?>> list = new ArrayList<RSResource<?>>();
    // Named "1.pdf" here; the extension in createContent() must refer to exactly this name.
    list.add(new RSResource().name("1.pdf")
                             .description("1.pdf")
                             .addProperty("aaa", "bbb")
                             .content(new BinaryResourceContent()
                                            .dataType("PDF")
                                            .dataLocator("999")));
    // The rule's condition columns read var1 and var2 through ${var1} and ${var2}, so renaming
    // either breaks the rule.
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
    
    // Same decision table as in SchemaRevisionContentChanger: line one for any A with B below 1000
    // yields ${var3}, line two matches anything and yields ${var4}.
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
    
    // The list keeps insertion order: 1.pdf, var1, var2, rule1.
    return list;
  }
  
  /**
   * Produces content with a single layout area extension; this content has no supplement or
   * whitespace extensions.
   */
  private RSSchemaContent createContent() throws Exception {
    RSSchemaContent content = new RSSchemaContent();
    // Raw cast passes the list past the generic element type.
    content.setResources((List) createResources());
    // ext1 is placed at both extPoint1:1 and extPoint2:2, and both targets show the same resource.
    content.addExtension(new RSExtension()
                               .addTarget("extPoint1:1")
                               .addTarget("extPoint2:2")
                               .name("ext1")
                               .content(new LayoutAreaExtensionContent()
                                              .resourceName("1.pdf")));
    // Ties this schema content to TXForm revision "200".
    content.setTxformRevision("200");

    return content;
  }
  
  /**
   * Set as a whole on the revision in create(), unlike TXFormRevisionContentChanger, which adds to
   * existing properties.
   */
  private RSProperties createProperties() throws Exception {
    // Because this object replaces the revision's properties, any property that is stored on
    // revision "302" but not set here is lost on update.
    RSProperties p = new RSProperties();
    p.put("x", "y");
    p.put("a", "b");
    // The production bundle key is stored as the string "504", next to the two plain pairs x=y and
    // a=b.
    p.put(RSSchemaContent.PRODUCTION_BUNDLE_KEY, "504");
    return p;
  }
  
  /**
   * Revision "302" must already exist; this only updates it.
   */
  private void create() throws Exception {
    String id = "302";
    // If selectByID returns null for a missing ID, the next line throws a NullPointerException,
    // and main catches and prints it.
    RSRevision<RSSchemaContent> rev = (RSRevision) schemaRevisionDAO.selectByID(id); 
    rev.setContent(createContent());
    rev.setProperties(createProperties());
    // One update call writes the new content and the new properties together.
    schemaRevisionDAO.update(rev);
  }
  
  /**
   * Errors are only printed, so main returns normally even when the update fails.
   */
  public static void main(String[] aArgs) {
    SchemaRevisionContentCreater test = null;
    
    try {
      // If the constructor throws, test stays null and the finally block skips stop().
      test = new SchemaRevisionContentCreater();
      test.start();
      // Any exception from start() or create() ends up in the catch below, so create() is skipped
      // when start() fails.
      test.create();
      
    } catch (Exception e) {
      // Nothing is rethrown, so the process does not signal failure to its caller.
      e.printStackTrace();
      
    } finally {
      // stop() runs in finally, so the context is closed even when create() fails.
      if (test != null) {
        test.stop();
      }
    }
  }

}
