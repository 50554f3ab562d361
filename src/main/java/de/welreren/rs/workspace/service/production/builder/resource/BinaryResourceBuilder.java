/*
 * Copies a binary resource's stored data file into the build output after the inherited XML build
 * has run. build first calls the superclass. It then turns the content's data locator into a file
 * through a reader from the injected factory and copies that file into the "data" subfolder under
 * the resource's name. setDataReaderFactory must be called before build.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.core.util.Files;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;

import java.io.File;

/**
 * Builder-Prozess für eine binäre Ressource (Binärdatei).
 * 
 */
public class BinaryResourceBuilder extends XMLResourceBuilder<BinaryResourceContent> {

	private static final String RESOURCE_DATA_FOLDER = "data";

	private DataReaderFactory<StorageItem> dataReaderFactory;

	/**
	 * Technisches bauen der Binärressource, prüft die Validität und baut das Ergebnis als XML-Datei.
	 * 
	 * @param aResource
	 * @param aResourceFolder
	 * @throws Exception
	 */
	@Override
	public void build(RSResource<BinaryResourceContent> aResource, File aResourceFolder) throws Exception {
		super.build(aResource, aResourceFolder);
		// data ist ein Unterverzeichnis des Ressourcen-Core-Verzeichnis
		DataReader<StorageItem> schemaRevisionReader = dataReaderFactory.getReader(null);
		// A missing content or locator is caught only after super.build has run, so whatever the
		// superclass wrote is still there when the exception below is thrown.
		if (aResource.getContent() != null && aResource.getContent().getDataLocator() != null) {
			String dataLocator = aResource.getContent().getDataLocator();
			log.debug("binary resource [" + aResource.getName() + "] has datalocator[" + dataLocator + "]");
			File binaryFile = schemaRevisionReader.getFile(dataLocator);
			File dataFolder = new File(aResourceFolder, RESOURCE_DATA_FOLDER);
			if (!dataFolder.exists()) {
				// mkdir creates only the last level, so aResourceFolder itself must already exist.
				if (!dataFolder.mkdir()) {
					throw new Exception("cannot create resource-data-folder[" + dataFolder.getAbsolutePath() + "]");
				}
			}
			// The copy takes the resource's name, so "1a.pdf" ends up as data/1a.pdf.
			// RSResourceConverter writes this same name as the content's data entry.
			Files.copy(binaryFile, new File(dataFolder, aResource.getName()));
		} else {
			throw new Exception("no dataLocator for binary resource[" + aResource.getName() + "]");
		}
	}

	/**
	 * @param aDataReaderFactory the dataReaderFactory to set
	 */
	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
		dataReaderFactory = aDataReaderFactory;
	}

}
