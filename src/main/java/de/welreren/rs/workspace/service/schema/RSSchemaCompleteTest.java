/*
 * Integration test that loads the Spring modules in springConfig and the XML datasets from
 * getDBXmls(), then creates a schema and a first revision. The revision holds binary, variable and
 * rule resources, three library revisions and a layout-area extension. setUp fetches the services
 * from the context and empties the runtime storage directory; tearDown drops the references and
 * empties it again. testCreate reads the schema and revision back and prints the resource names,
 * and any exception becomes a test failure.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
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
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSchemaCompleteTest extends AbstractDBTest {

	/**
	 * When true, setUp and tearDown delete every subdirectory of runtime except .svn. Plain files
	 * such as runtime/1.pdf are kept, and testCreate needs that file.
	 */
	private static final boolean CLEAN_STORAGE = true;

	protected String[] springConfig = new String[] {
			"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml" };

	protected WorkspaceService workspaceService;
	protected SchemaService schemaService;
	protected SchemaRevisionService schemaRevisionService;
	protected DataWriterFactory dataWriterFactory;

	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	/**
	 * The paths are relative to the working directory, and the first five go one level up. The
	 * test therefore has to run from this module's directory.
	 */
	@Override
	protected List<String> getDBXmls() {

		List<String> result = new ArrayList<String>();
		result.add( "../rs.core/etc/derby/dataset.core.xml" );
		result.add( "../rs.protocol/etc/derby/dataset.protocol.xml" );
		result.add( "../rs.job/etc/derby/dataset.job.xml" );
		result.add( "../rs.storage/etc/derby/dataset.storage.xml" );
		result.add( "../rs.auth/etc/derby/dataset.auth.xml" );
		result.add( "etc/derby/dataset.workspace.xml" );
		return result;
	}

	/**
	 * The beans are read from ctx only after super.setUp() has returned.
	 */
	public void setUp() throws Exception {
		super.setUp();

		workspaceService = (WorkspaceService)ctx.getBean( "workspaceService" );
		schemaService = (SchemaService)ctx.getBean( "schemaService" );
		schemaRevisionService = (SchemaRevisionService)ctx.getBean( "schemaRevisionService" );
		dataWriterFactory = (DataWriterFactory)ctx.getBean( "dataWriterFactory" );

		// clear storage
		if ( CLEAN_STORAGE ) {
			// runtime must already exist as a directory: listFiles() returns null otherwise, and
			// the loop would throw.
			for ( File eachFile: new File("runtime").listFiles() ) {
				if ( eachFile.isDirectory() && ! eachFile.getName().equals(".svn")) {
					Files.delete( eachFile );
				}
			}
		}
	}

	public void tearDown() throws Exception {

		workspaceService = null;
		schemaService = null;
		schemaRevisionService = null;
		dataWriterFactory = null;
		// Storage is cleared only after super.tearDown(), so data written during the test stays
		// until the base class has finished.
		super.tearDown();

		// clear storage
		if ( CLEAN_STORAGE ) {
			for ( File eachFile: new File("runtime").listFiles() ) {
				if ( eachFile.isDirectory() && ! eachFile.getName().equals(".svn")) {
					Files.delete( eachFile );
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void testCreate() {

		try {

			// get workspace
			RSWorkspace workspace = workspaceService.getByID( "1" );

			// initial schema
			RSSchema schema = new RSSchema();
			// Relies on workspace "1" being present in the loaded datasets.
			schema.setWorkspace( workspace.getID() );
			schema.setName( "pf-dev-schema" );
			schema.setDescription( "I'm welreren dev. schema" );
			Map<String,String> props = new HashMap<String,String>();
			props.put( "a", "a-value" );
			props.put( "b", "b-value" );
			schema.setProperties( props );

			// create schema
			RSSchema resultSchema = schemaService.create( schema );

			RSRevision<RSSchemaContent> revision = new RSRevision<RSSchemaContent>();

			// The revision points to its schema through the ID returned by create, which the
			// unsaved schema object does not carry.
			revision.setDescriptor( resultSchema.getID() );
			revision.setDescription( "I'm initial revision for pf-dev-schema" );
			revision.setVersion( "1.0" );

			RSSchemaContent revisionContent = new RSSchemaContent();
			revision.setContent( revisionContent );

			// add pdf
			File pdf = new File( "runtime/1.pdf" );
			// The PDF is written through a writer obtained for the schema. The binary resource
			// below stores the returned locator string, not the file's bytes.
			String dataLocator = dataWriterFactory.createWriter( schema ).submit( pdf, null );

			// add resources
			List<RSResource<?>> resources = new ArrayList<RSResource<?>>();
			resources.add(
					new RSResource()
						.name( "1pdf" )
						.addProperty( "aaa", "bbb" )
						.content(
								new BinaryResourceContent()
									.dataType("PDF")
									.dataLocator( dataLocator ) )
			);

			resources.add(
					new RSResource()
						.name( "var1" )
						.addProperty( "aaa", "bbb" )
						.content(
								new VariableResourceContent()
									.value( "var1-value" ) )
			);

			resources.add(
					new RSResource()
						.name( "var2" )
						.addProperty( "aaa", "bbb" )
						.content(
							new VariableResourceContent()
								.value( "var2-value" ) )
			);

			// The condition columns read ${var1} and ${var2}, the two variable resources above.
			// Each line fills its cells by columnName, matching the column names A, B and R.
			resources.add(
					new RSResource()
						.name( "rule1" )
						.addProperty( "aaa", "bbb" )
						.content(
							new RuleResourceContent()
								.addColumn(
										new RuleConditionColumn()
											.name( "A" )
											.value( "${var1}" )
											.type( RuleColumnType.STRING ) )
								.addColumn(
										new RuleConditionColumn()
											.name( "B" )
											.value( "${var2}" )
											.type( RuleColumnType.NUMBER ) )
								.addColumn(
										new RuleResultColumn()
											.name( "R" ) )
								.addLine(
										new RuleLine()
											.addCell( new RuleCell().columnName("A").value( "*" ))
											.addCell( new RuleCell().columnName("B").value( "<1000" ))
											.addCell( new RuleCell().columnName("R").value( "${var3}" )) )
								.addLine(
										new RuleLine()
											.addCell( new RuleCell().columnName("A").value( "*" ))
											.addCell( new RuleCell().columnName("B").value( "*" ))
											.addCell( new RuleCell().columnName("R").value( "${var4}" )) ))
			);

			// The raw List cast lets the wildcard-typed list through to setResources. The
			// unchecked and rawtypes warnings are suppressed on the method.
			revisionContent.setResources( (List)resources );
			revisionContent.setTxformRevision( "333" );

			List<String> libs = new ArrayList<String>();
			// Produces the library revisions "0", "1" and "2".
			for ( int i=0; i<3; i++ ) {
				libs.add( String.valueOf(i) );
			}
			revisionContent.setLibraryRevisions( libs );

			// The extension refers to the binary resource by its name "1pdf" and is attached to
			// two extension-point targets.
			revisionContent.addExtension(
					new RSExtension<LayoutAreaExtensionContent>()
						.addTarget( "extPoint1:1" )
						.addTarget( "extPoint2:2" )
						.name( "ext1" )
						.content(
								new LayoutAreaExtensionContent()
									.resourceName("1pdf") ) );

			// create revision
			RSRevision<RSSchemaContent> resultRevision = schemaRevisionService.create( revision );

			// Nothing is asserted here; the test passes as long as creating and reading back throw
			// no exception.
			RSSchema fetchedSchema = schemaService.getByID( resultSchema.getID() );
			System.out.println( fetchedSchema.getID() );

			// read revision
			RSRevision<RSSchemaContent> fetchedRevision = schemaRevisionService.getByID( resultRevision.getID() );
			RSSchemaContent fetchedContent = fetchedRevision.getContent();
			List<RSResource<?>> fetchedResources = (List<RSResource<?>>)(List)fetchedContent.getResources();
			for ( RSResource<?> eachResource: fetchedResources ) {
				System.out.print( eachResource.getName() );
			}
		}

		catch ( Throwable t ) {
			// Any Throwable, including the checked ones from the services, is printed and turned
			// into a JUnit failure with its message.
			t.printStackTrace();
			fail( t.getMessage() );
		}

	}

}
