/*
 * Integration tests for the schema revision service, run against a database seeded from the listed
 * dataset files and wired through the listed Spring contexts. setUp fetches the service bean from
 * the base class's context, and each test then drives one service call: create, getByID,
 * getBySchema, copy or update. The expected IDs, descriptors, sizes and statuses all come from the
 * seeded rows. Each test also checks the error cases the service must reject with RSException. Any
 * other throwable, including an assertion failure, is caught, printed and turned into a failure
 * with its message.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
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
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;

import java.util.ArrayList;
import java.util.List;

public class SchemaRevisionServiceTest extends AbstractDBTest {

	/**
	 * Handed to the base class through getSpringConfig, so the test context is built from these
	 * six files.
	 */
	protected String[] springConfig = {	"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml" };
	
	protected SchemaRevisionService service;
	
	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}
	
	@Override
	protected List<String> getDBXmls() {
		// Seed datasets for the test database; every ID the tests expect, such as revision 300 of
		// descriptor 30 or the editable revision 320, must exist in these rows.
		List<String> xmls = new ArrayList<String>();
		xmls.add("../rs.core/etc/derby/dataset.core.xml");
		xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
		xmls.add("../rs.job/etc/derby/dataset.job.xml");
		xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
		xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
		xmls.add("etc/derby/dataset.workspace.xml");
		return xmls;
	}
	
	@Override
	public void setUp() throws Exception {
		super.setUp();	
		// Must come after super.setUp, because the bean lookup relies on ctx, which the base class
		// provides.
		service = (SchemaRevisionService) ctx.getBean("schemaRevisionService");
	}

	@Override
	public void tearDown() throws Exception {
		// Dropped before the base teardown runs, so no reference to the service outlives the test.
		service = null;
		super.tearDown();
	}
	
	/**
	 * Builds four resources: a binary PDF resource named 1pdf with data locator 999, two variables
	 * and one rule table; each resource carries the single property aaa=bbb.
	 */
	private List<RSResource<?>> createResources() throws Exception {
		List<RSResource<?>> resources = new ArrayList<>();
		resources.add(new RSResource<BinaryResourceContent>().name("1pdf").addProperty("aaa", "bbb")
				.content(new BinaryResourceContent().dataType("PDF").dataLocator("999")));
		resources.add(new RSResource<VariableResourceContent>().name("var1").addProperty("aaa", "bbb")
				.content(new VariableResourceContent().value("var1-value")));
		resources.add(new RSResource<VariableResourceContent>().name("var2").addProperty("aaa", "bbb")
				.content(new VariableResourceContent().value("var2-value")));
		// The rule has two condition columns, A and B, and a result column R; each line holds one
		// cell per column, linked to its column by columnName.
		resources.add(new RSResource<RuleResourceContent>().name("rule1").addProperty("aaa", "bbb")
				.content(new RuleResourceContent().addColumn(new RuleConditionColumn().name("A")
						.value("${var1}").type(RuleColumnType.STRING))
						.addColumn(new RuleConditionColumn().name("B")
						.value("${var2}").type(RuleColumnType.NUMBER))
						.addColumn(new RuleResultColumn().name("R"))
						.addLine(new RuleLine().addCell(new RuleCell().columnName("A").value("*"))
								.addCell(new RuleCell().columnName("B").value("<1000"))
								.addCell(new RuleCell().columnName("R").value("${var3}")))
						.addLine(new RuleLine().addCell(new RuleCell().columnName("A").value("*"))
								.addCell(new RuleCell().columnName("B").value("*"))
								.addCell(new RuleCell().columnName("R").value("${var4}")))
						));
		return resources;
	}
	
	public void testCreate() {
		try {
			RSRevision<RSSchemaContent> revision = new RSRevision<>();
			// The supplied ID is not kept: the assertions below expect create to assign a
			// different one.
			revision.setID("xxx"); // id existiert schon
			revision.setDescriptor("30"); // descriptor existiert schon
			revision.setVersion("1.11");
			revision.setDescription("desc");
			// The input status is TEST, but create is expected to return the new revision in
			// status EDIT.
			revision.setStatus(RSRevisionStatus.TEST);
			RSProperties properties = new RSProperties();
			properties.put("x", "y");
			properties.put("a", "b");
			revision.setProperties(properties);
			
			RSSchemaContent content = new RSSchemaContent();
			// The cast through a raw List gets round generic type checking when the wildcard-typed
			// resource list is passed to setResources.
			content.setResources((List) createResources());
			// extensions
			content.addExtension(new RSExtension<>().addTarget("extPoint1:1").addTarget("extPoint2:2")
					.name("ext1").content(new LayoutAreaExtensionContent().resourceName("1pdf")));
			// libs
			List<String> libRevisions = new ArrayList<>();
			libRevisions.add("100");
			libRevisions.add("120");
			content.setLibraryRevisions(libRevisions);
			// txform
			content.setTxformRevision("200");
			revision.setContent(content);
			
			// Only sizes are compared for properties, resources, extensions and libraries, so the
			// test does not check that the entries are mapped one by one.
			RSRevision<RSSchemaContent> created = service.create(revision);
			assertFalse(revision.getID().equals(created.getID()));
			assertEquals(revision.getDescriptor(), created.getDescriptor());
			assertEquals(revision.getVersion(), created.getVersion());
			assertEquals(revision.getDescription(), created.getDescription());
			assertEquals(RSRevisionStatus.EDIT, created.getStatus());
			assertEquals(revision.getProperties().size(), created.getProperties().size());
			assertEquals(revision.getContent().getResources().size(), created.getContent().getResources().size());
			assertEquals(revision.getContent().getExtensions().size(), created.getContent().getExtensions().size());
			assertEquals(revision.getContent().getLibraryRevisions().size(), created.getContent().getLibraryRevisions().size());
			assertEquals(revision.getContent().getTxformRevision(), created.getContent().getTxformRevision());
			
			// fail() raises an assertion error, not an RSException, so if create wrongly succeeds,
			// the error escapes this inner catch and reaches the outer one.
			try {
				created = service.create(revision); // da descriptor und version existieren schon
				fail();
			} catch (RSException e) {}
			
			// With descriptor 20, the descriptor and version no longer clash, yet create is still
			// expected to throw RSException.
			revision.setDescriptor("20");
			try {
				created = service.create(revision); // da id existiert schon
				fail();
			} catch (RSException e) {}
			
		} catch (Throwable t) {
			// Catches assertion failures as well as service errors, prints the trace and fails the
			// test with the message.
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
	public void testGetByID() {
		try {
			// Every value checked here comes from the seeded dataset: revision 300 has 3
			// properties and 7 resources, in an order that puts 1pdf first and var1 second.
			RSRevision<RSSchemaContent> loaded = service.getByID("300");
			assertEquals("300", loaded.getID());
			assertEquals("30", loaded.getDescriptor());
			assertEquals("1.0", loaded.getVersion());
			assertEquals("revision description for version 1.0", loaded.getDescription());
			assertEquals(RSRevisionStatus.TEST, loaded.getStatus());
			assertEquals(3, loaded.getProperties().size());
			assertEquals(7, loaded.getContent().getResources().size());
			assertEquals("1pdf", loaded.getContent().getResources().get(0).getName());
			assertEquals("var1", loaded.getContent().getResources().get(1).getName());
			assertEquals("200", loaded.getContent().getTxformRevision());
			assertEquals(0, loaded.getContent().getLibraryRevisions().size());
			
			// A missing ID yields null rather than an exception.
			loaded = service.getByID("200"); // kein revision zu der id
			assertEquals(null, loaded);
			
		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
	public void testGetBySchema() {
		try {
			// Descriptor 30 has two seeded revisions, and the test expects 300 to come first, so
			// it depends on the order the service returns.
			List<RSRevision<RSSchemaContent>> loadedRevs = service.getBySchema("30");
			assertEquals(2, loadedRevs.size());
			RSRevision<RSSchemaContent> loaded = loadedRevs.get(0);
			assertEquals("300", loaded.getID());
			assertEquals("30", loaded.getDescriptor());
			assertEquals("1.0", loaded.getVersion());
			assertEquals("revision description for version 1.0", loaded.getDescription());
			assertEquals(RSRevisionStatus.TEST, loaded.getStatus());
			assertEquals(7, loaded.getContent().getResources().size());
			assertEquals("1pdf", loaded.getContent().getResources().get(0).getName());
			assertEquals("var1", loaded.getContent().getResources().get(1).getName());
				
			loadedRevs = service.getBySchema("13"); // kein revision zu der id
			// A descriptor with no revisions yields an empty list, not null.
			assertEquals(0, loadedRevs.size());
			
		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
	public void testCopy() {
		try {
			RSRevision<RSSchemaContent> loaded = service.getByID("300");
			// The copy gets a new ID and status EDIT but keeps the descriptor and description of
			// revision 300.
			RSRevision<RSSchemaContent> created = service.copy("300", "mega-version");
			assertFalse("300".equals(created.getID())); // neue revision
			assertEquals(loaded.getDescriptor(), created.getDescriptor());
			assertEquals(loaded.getDescription(), created.getDescription());
			assertEquals(RSRevisionStatus.EDIT, created.getStatus());
			assertEquals(loaded.getContent().getResources().size(), created.getContent().getResources().size());
			
			try {
				// Copying a base revision that does not exist must throw RSException.
				created = service.copy("101", "mega-version-2"); // basis-revision existiert nicht
				fail();
			} catch (RSException e) {}
			
		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}
	
	public void testUpdate() {
		try {
			RSRevision<RSSchemaContent> revision = new RSRevision<>();
			// Revision 320 must be editable in the seeded data, or the update below would be
			// rejected.
			revision.setID("320");
			revision.setDescriptor("xxx");
			revision.setVersion("yyy");
			revision.setDescription("new desc");
			revision.setStatus(RSRevisionStatus.DEPRECATED);
			RSProperties properties = new RSProperties();
			properties.put("xxxxx", "yyyyy");
			properties.put("aaaaa", "bbbbb");
			revision.setProperties(properties);
			
			RSSchemaContent content = new RSSchemaContent();
			content.setResources((List) createResources());
			// extensions
			content.addExtension(new RSExtension<>().addTarget("extPoint1:2").addTarget("extPoint2:1")
					.name("ext1").content(new LayoutAreaExtensionContent().resourceName("1pdf")));
			// libs
			List<String> libRevisions = new ArrayList<>();
			libRevisions.add("100");
			content.setLibraryRevisions(libRevisions);
			// txform
			content.setTxformRevision("444");
			revision.setContent(content);
			
			// The update keeps the ID and takes the description and content from the input, but
			// the assertions expect descriptor, version and status to stay as stored, so changed
			// values for those fields are ignored.
			RSRevision<RSSchemaContent> updated = service.update(revision);
			assertEquals(revision.getID(), updated.getID());
			assertFalse(revision.getDescriptor().equals(updated.getDescriptor()));
			assertFalse(revision.getVersion().equals(updated.getVersion()));
			assertFalse(revision.getStatus().equals(updated.getStatus()));
			assertEquals(revision.getDescription(), updated.getDescription());
			assertEquals(revision.getContent().getResources().size(), updated.getContent().getResources().size());
			assertEquals(revision.getContent().getLibraryRevisions().size(), updated.getContent().getLibraryRevisions().size());
			assertEquals(revision.getContent().getTxformRevision(), updated.getContent().getTxformRevision());
			
			// An unknown ID must be rejected with RSException instead of inserting a new row.
			revision.setID("101"); // existiert nicht
			try {
				updated = service.update(revision);
				fail();
			} catch (RSException e) {}
			
			// Revision 300 is seeded in status TEST, and update must refuse it with RSException.
			revision.setID("300"); // revision mit dieser id ist nicht im status editable
			try {
				updated = service.update(revision);
				fail();
			} catch (RSException e) {}
			
		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}		
		
	}

	
}
