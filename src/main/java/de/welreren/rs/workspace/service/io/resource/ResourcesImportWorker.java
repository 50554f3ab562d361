/*
 * RSWorker subclass: the base class, given the capability set and the two services, delivers
 * matching jobs to doWork. doWork fetches the file for the job's locator through a DataReader and
 * imports it with a fresh importer from the factory. It always ends the job through
 * workerService.terminate, placing either the result or the error message in the properties it
 * sends.
 */
package de.welreren.rs.workspace.service.io.resource;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.RSWorkResponse;
import de.welreren.rs.job.api.worker.RSWorker;
import de.welreren.rs.job.api.worker.RSWorkerCapability;
import de.welreren.rs.job.api.worker.WorkerService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.data.DataReaderFactory;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * Job worker for the IMPORT-RESOURCES realm, which the schema and library revision services'
 * importResources schedule: it reads the uploaded export zip named by the job's STORAGE-ITEM,
 * imports its resources with the ResourcesImporter and ends the job with TERMINATED=OK and the
 * resources under IMPORTED-RESOURCES, or TERMINATED=ERROR and ERROR.
 */
public class ResourcesImportWorker extends RSWorker {

	public static final String REALM = "IMPORT-RESOURCES";

	/**
	 * A single capability that accepts exactly the jobs whose realm equals REALM; a job with no
	 * realm is not matched.
	 */
	private static final Set<RSWorkerCapability> CAPABILITIES = Collections.<RSWorkerCapability>singleton(new RSWorkerCapability(REALM) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean match(RSJob aJob) {
			return REALM.equals(aJob.getRealm());
		}
	});

	private DataReaderFactory<StorageItem> dataReaderFactory;

	private ResourcesImporterFactory importerFactory;

	public ResourcesImportWorker(WorkerService aWorkerService, KeepAliveService aKeepAliveService) {
		super(CAPABILITIES, aWorkerService, aKeepAliveService);
	}

	@Override
	protected void doWork(RSWorkResponse aResponse) throws Exception {
		RSProperties properties = new RSProperties();
		String locator = aResponse.job.getProperty("STORAGE-ITEM");
		try {
			// The reader is requested with null rather than a workspace object, and the locator
			// comes straight from the job.
			File data = dataReaderFactory.getReader(null).getFile(locator);
			properties.put("IMPORTED-RESOURCES", importerFactory.getImporter(data).doImport());
			properties.setProperty("TERMINATED", "OK");
			log.info("resources imported from data[" + locator + "]");
		} catch (Exception e) {
			log.error("can not import resources from data[" + locator + "]", e);
			properties.setProperty("TERMINATED", "ERROR");
			properties.setProperty("ERROR", e.getMessage());
		} finally {
			// Runs on success and on failure, so every job that reaches here is terminated; an
			// exception from terminate itself still propagates.
			workerService.terminate(aResponse.job.getID(), properties);
		}
	}

	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
		dataReaderFactory = aDataReaderFactory;
	}

	public void setImporterFactory(ResourcesImporterFactory aImporterFactory) {
		importerFactory = aImporterFactory;
	}
}
