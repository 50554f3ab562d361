/*
 * Integration test that starts a Spring context with database datasets, stores a PDF through the
 * data writer factory and builds a binary, a variable and a rule resource into the runtime folder.
 * setUp fetches the resourceBuilder and dataWriterFactory beans. Both setUp and tearDown clear the
 * subdirectories of runtime. testBuildResource fails on any Throwable raised while writing or
 * building.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleColumnType;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests für ResourceBuilder-Prozesse.
 * 
 */
public class ResourceBuilderTest extends AbstractDBTest {

	/** Flag für das Löschen der Storageelemente. */
	private static final boolean CLEAN_STORAGE = true;

	/**
	 * Returned by getSpringConfig so the base class can load the context from these files.
	 */
	protected String[] springConfig = {
		"de/welreren/rs/core/spring/core.dev.xml", "de/welreren/rs/job/spring/job.xml", "de/welreren/rs/storage/spring/storage.xml",
		"de/welreren/rs/auth/spring/auth.xml", "de/welreren/rs/workspace/spring/workspace.xml"
	};

	protected ResourceBuilder builder;
	protected DataWriterFactory writerFactory;

	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	@Override
	protected List<String> getDBXmls() {
		// Dataset files are given relative to the working directory; all but the last reach into
		// sibling modules through "../".
		List<String> xmls = new ArrayList<String>();
		xmls.add("../rs.core/etc/derby/dataset.core.xml");
		xmls.add("../rs.job/etc/derby/dataset.job.xml");
		xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
		xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
		xmls.add("etc/derby/dataset.workspace.xml");
		return xmls;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.rs.core.AbstractDBTest#setUp()
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
		builder = (ResourceBuilder)ctx.getBean("resourceBuilder");
		writerFactory = (DataWriterFactory)ctx.getBean("dataWriterFactory");
		// Only directories are removed, and .svn is kept, so plain files such as runtime/1.pdf,
		// which the test reads, survive. listFiles returns null when runtime does not exist, so
		// that folder must be present.
		if (CLEAN_STORAGE) {
			// Löschen des Storage-Verzeichnis
			for (File next : new File("runtime").listFiles()) {
				if (next.isDirectory() && !next.getName().equals(".svn")) {
					Files.delete(next);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.rs.core.AbstractDBTest#tearDown()
	 */
	@Override
	public void tearDown() throws Exception {
		builder = null;
		writerFactory = null;
		super.tearDown();
		// Among other things, this removes the runtime/data folder that BinaryResourceBuilder
		// created for the test's PDF copy.
		if (CLEAN_STORAGE) {
			// Löschen des Storage-Verzeichnis
			for (File next : new File("runtime").listFiles()) {
				if (next.isDirectory() && !next.getName().equals(".svn")) {
					Files.delete(next);
				}
			}
		}
	}

	/**
	 * Test bauen der Ressourcen.
	 */
	public void testBuildResource() {
		try {
			// Schreiben der Datei im Dataformat und Erzeugen des Datenlocators
			File binaryFile = new File("runtime/1.pdf");
			// BinaryResourceBuilder later turns the returned locator back into a file through its
			// reader.
			String dataLocator = writerFactory.createWriter(null).submit(binaryFile, null);

			List<RSResource<?>> resources = new ArrayList<RSResource<?>>();
			// Ablegen des Datenlocators in der binären Ressource
			resources.add(new RSResource<BinaryResourceContent>().name("1a.pdf").addProperty("aaa", "bbb").content(new BinaryResourceContent().dataType("PDF")
					.dataLocator(dataLocator)));
			resources.add(new RSResource<VariableResourceContent>().name("var1").addProperty("aaa", "bbb").content(new VariableResourceContent().value("var1-value")));
			// The rule has condition columns A (string, ${var1}) and B (number, ${var2}) and
			// result column R. The first line pairs A "*" and B "<1000" with ${var3}; the second
			// pairs "*" and "*" with ${var4}.
			resources.add(new RSResource<RuleResourceContent>()
					.name("rule1")
					.addProperty("aaa", "bbb")
					.content(
							new RuleResourceContent().addColumn(new RuleConditionColumn().name("A").value("${var1}").type(RuleColumnType.STRING)).addColumn(
									new RuleConditionColumn().name("B").value("${var2}").type(RuleColumnType.NUMBER)).addColumn(new RuleResultColumn().name("R"))
									.addLine(
											new RuleLine().addCell(new RuleCell().columnName("A").value("*")).addCell(new RuleCell().columnName("B").value("<1000")).addCell(
													new RuleCell().columnName("R").value("${var3}"))).addLine(
											new RuleLine().addCell(new RuleCell().columnName("A").value("*")).addCell(new RuleCell().columnName("B").value("*")).addCell(
													new RuleCell().columnName("R").value("${var4}")))));
			for (RSResource<?> next : resources) {
				// Every resource is built into the same runtime folder. The first exception aborts
				// the loop and fails the test.
				builder.build(next, new File("runtime"));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			fail();
		}
	}

}
