/*
 * WorkerFactory whose getWorker hands each caller a new ResourcesImportWorker, built with the
 * worker and keep-alive services and given the data reader factory and importer factory. All four
 * values come from setters, so they must be in place before getWorker is first called; a worker
 * made earlier keeps the values it got.
 */
package de.welreren.rs.workspace.service.io.resource;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.WorkerFactory;
import de.welreren.rs.job.api.worker.WorkerService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.data.DataReaderFactory;

/**
 * Builds a new ResourcesImportWorker on each call with the configured services.
 */
public class ResourcesImportWorkerFactory extends RSAbstractService implements WorkerFactory {

	private WorkerService workerService;
	private KeepAliveService keepAliveService;
	private DataReaderFactory<StorageItem> dataReaderFactory;
	private ResourcesImporterFactory importerFactory;

	@Override
	public ResourcesImportWorker getWorker() {
		// The two job services go into the constructor; the other two go in through setters.
		ResourcesImportWorker worker = new ResourcesImportWorker(workerService, keepAliveService);
		worker.setDataReaderFactory(dataReaderFactory);
		worker.setImporterFactory(importerFactory);
		return worker;
	}

	public void setWorkerService(WorkerService aWorkerService) {
		workerService = aWorkerService;
	}

	public void setKeepAliveService(KeepAliveService aKeepAliveService) {
		keepAliveService = aKeepAliveService;
	}

	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
		dataReaderFactory = aDataReaderFactory;
	}

	public void setImporterFactory(ResourcesImporterFactory aImporterFactory) {
		importerFactory = aImporterFactory;
	}
}
