/*
 * Creates a new BinaryBundleImporter for each import and passes it the file-system service and
 * work directory that this service received through setters. Each importer gets only the storage
 * factory its kind of source uses.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.storage.api.client.StorageReaderFactory;
import de.welreren.rs.storage.api.client.StorageWriterFactory;

import java.io.File;

public class BinaryBundleImporterFactory extends RSAbstractService {

	private StorageReaderFactory storageReaderFactory;
	private StorageWriterFactory storageWriterFactory;
	private FileSystemService fileSystemService;
	private String workDir;

	/**
	 * An importer built from a storage ID gets only the reader factory, because
	 * importFromDataLocator downloads and never writes.
	 */
	public BinaryBundleImporter getImporter(String aStorageItemId) throws Exception {
		BinaryBundleImporter importer = new BinaryBundleImporter(aStorageItemId);
		importer.setStorageReaderFactory(storageReaderFactory);
		importer.setFileSystemService(fileSystemService);
		importer.setWorkDir(workDir);
		return importer;
	}
	
	/**
	 * An importer built from a file gets only the writer factory, because importFromFile uploads
	 * and never reads from storage.
	 */
	public BinaryBundleImporter getImporter(File aSourceFile) throws Exception {
		BinaryBundleImporter importer = new BinaryBundleImporter(aSourceFile);
		importer.setStorageWriterFactory(storageWriterFactory);
		importer.setFileSystemService(fileSystemService);
		importer.setWorkDir(workDir);
		return importer;
	}
	
	public void setStorageWriterFactory(StorageWriterFactory aStorageWriterFactory) {
		storageWriterFactory = aStorageWriterFactory;
	}

	public void setStorageReaderFactory(StorageReaderFactory aStorageReaderFactory) {
		storageReaderFactory = aStorageReaderFactory;
	}

	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

}
