/*
 * Integration test that loads schema revision "300" from the XML datasets. For each binary
 * resource in its content, it prints the resource name and the file name of the storage item that
 * the resource's data locator points to. setUp pulls the services and the reader and writer
 * factories from the Spring context. tearDown clears them before the base class cleans up.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.List;

public class SchemaRevisionContentTest extends AbstractDBTest {

	protected String[] springConfig = new String[] {
			"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml" };

	protected WorkspaceService workspaceService;
	protected SchemaService schemaService;
	protected SchemaRevisionService schemaRevisionService;
	protected DataWriterFactory dataWriterFactory;
	protected DataReaderFactory<StorageItem> dataReaderFactory;

	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	@Override
	protected List<String> getDBXmls() {

		List<String> result = new ArrayList<String>();
		result.add( "../rs.core/etc/derby/dataset.core.xml" );
        result.add( "../rs.job/etc/derby/dataset.job.xml" );
		result.add( "../rs.storage/etc/derby/dataset.storage.xml" );
		result.add( "../rs.auth/etc/derby/dataset.auth.xml" );
		result.add( "etc/derby/dataset.workspace.xml" );
		return result;
	}

	/**
	 * The cast to DataReaderFactory<StorageItem> is unchecked because the bean is looked up by
	 * name and returned untyped.
	 */
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		super.setUp();

		workspaceService = (WorkspaceService)ctx.getBean( "workspaceService" );
		schemaService = (SchemaService)ctx.getBean( "schemaService" );
		schemaRevisionService = (SchemaRevisionService)ctx.getBean( "schemaRevisionService" );
		dataWriterFactory = (DataWriterFactory)ctx.getBean( "dataWriterFactory" );
		dataReaderFactory = (DataReaderFactory<StorageItem>)ctx.getBean( "dataReaderFactory" );
	}

	public void tearDown() throws Exception {

	    workspaceService = null;
		schemaService = null;
		schemaRevisionService = null;
		dataWriterFactory = null;
		dataReaderFactory = null;
		super.tearDown();
	}

	public void testResources() {

		try {
			// read revision
			RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID("300");

			RSSchemaContent content = schemaRevision.getContent();
			for ( RSResource<BinaryResourceContent> each: content.getBinaryResources() ) {
				System.out.println( each.getName() );

				// A reader is fetched for each resource with a null argument. getItem then
				// resolves the locator stored in the BinaryResourceContent to a StorageItem.
				DataReader<StorageItem> reader = dataReaderFactory.getReader(null);
				System.out.println( reader.getItem( (each.getContent().getDataLocator() ) ).getFileName() );
			}

		} catch (Throwable t) {
			// Any Throwable is printed and turned into a test failure, so a missing revision or
			// locator fails the test.
			t.printStackTrace();
			fail(t.getMessage());
		}

	}

}
