/*
 * Writes a resource to an export folder as UTF-8 XML named after the resource, and for binary
 * resources also copies the stored file into a data subfolder and records its original file name
 * as a property. doExport picks the path from the content's class; both paths end in export, which
 * uses one XStream instance configured once in the static block with the resource converters and
 * aliases. A DataReaderFactory must be set before a binary resource is exported, since
 * exportBinary uses it to locate the stored file.
 */
package de.welreren.rs.workspace.service.io.resource;

import com.thoughtworks.xstream.XStream;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class ResourceExporter extends RSAbstractService {
    public static final String RESOURCE_ENDING = ".xml";

    /**
     * The importer looks for binary data in a subfolder of this name, so both sides must agree on
     * it.
     */
    public static final String RESOURCE_DATA_FOLDER = "data";

    protected static final XStream XSTREAM;

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    static {
	XSTREAM = XStreamFactory.getXStream();
	ResourceExporter.XSTREAM.alias("resource", RSResource.class);
	ResourceExporter.XSTREAM.registerConverter(new RSResourceConverter());
	ResourceExporter.XSTREAM.registerConverter(new RuleConditionColumnConverter());
	ResourceExporter.XSTREAM.registerConverter(new RuleResultColumnConverter());
	ResourceExporter.XSTREAM.registerConverter(new RuleLineConverter());
	// Both column classes and RuleCell's columnName field appear as column elements in the XML.
	ResourceExporter.XSTREAM.aliasField("column", RuleCell.class, "columnName");
	ResourceExporter.XSTREAM.alias("column", RuleConditionColumn.class);
	ResourceExporter.XSTREAM.alias("column", RuleResultColumn.class);
    }

    /**
     * Property key under which the binary's original file name travels in the XML; the importer
     * reads the same key.
     */
    static final String BINARY_RESOURCE_FILENAME_KEY = "io-binary-resource-filename";

    private DataReaderFactory<StorageItem> dataReaderFactory;

    /**
     * write an XML export of a resource and additional data record into the pre-existing folder
     *
     * @param aResource
     * @param aResourceFolder
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void doExport(RSResource<? extends RSResourceContent> aResource, File aResourceFolder) throws Exception {
	if (aResource == null) {
	    throw new Exception("illegal null-resource");
	}
	if (aResource.getContent() instanceof BinaryResourceContent) {
	    // a binary resource (eg. a pdf-file needs to be exported with its data)
	    exportBinary((RSResource<BinaryResourceContent>) aResource, aResourceFolder);
	    log.debug("exported binary resource[" + aResource.getName() + "]");
	} else {
	    // a "conventional" resource, "only" export the object instance
	    export(aResource, aResourceFolder);
	    log.debug("exported resource[" + aResource.getName() + "]");
	}
    }

    private void export(RSResource<?> aResource, File aResourceFolder) throws Exception {
	PrintWriter writer = null;
	try {
	    // Overwrites any existing file named after the resource, e.g. a resource named invoice
	    // becomes invoice.xml in the folder.
	    writer = new PrintWriter(new OutputStreamWriter(
		    new FileOutputStream(new File(aResourceFolder, aResource.getName() + ResourceExporter.RESOURCE_ENDING), false),
		    "UTF-8"));
	    writer.write(ResourceExporter.XML_HEADER);
	    writer.write("\n");
	    ResourceExporter.XSTREAM.toXML(aResource, writer);
	    // PrintWriter swallows IOExceptions, so checkError is the only way a failed write surfaces
	    // here.
	    if (writer.checkError()) {
		throw new Exception("cannot write resource[" + aResource.getName() + "]");
	    }
	} finally {
	    if (writer != null) {
		try {
		    writer.close();
		} catch (Throwable ignored) {
		}
	    }
	}
    }

    private void exportBinary(RSResource<BinaryResourceContent> aResource, File aResourceFolder) throws Exception {
	// prepare a DataReader to collect the binary resource-data from the storage
	DataReader<StorageItem> revisionReader = dataReaderFactory.getReader(null);
	// collect the binary resource-data
	String fileName = "";
	// The content null check comes before getDataLocator so missing content is reported rather
	// than dereferenced.
	if (aResource.getContent() == null || aResource.getContent().getDataLocator() == null) {
	    throw new Exception("no dataLocator for binary resource[" + aResource.getName() + "]");
	}
	String dataLocator = aResource.getContent().getDataLocator();
	log.debug("binary resource [" + aResource.getName() + "] has datalocator[" + dataLocator + "]");
	File binaryFile = revisionReader.getFile(dataLocator);
	fileName = revisionReader.getItem(dataLocator).getFileName();

	// mkdir creates only this one level, so aResourceFolder itself must already exist.
	File dataFolder = new File(aResourceFolder, ResourceExporter.RESOURCE_DATA_FOLDER);
	if (!dataFolder.exists()) {
	    if (!dataFolder.mkdir()) {
		throw new Exception("cannot create resource-data-folder[" + dataFolder.getAbsolutePath() + "]");
	    }
	}
	// write the binary data
	Files.copy(binaryFile, new File(dataFolder, aResource.getName()));

	// "export" the filename
	aResource.addProperty(ResourceExporter.BINARY_RESOURCE_FILENAME_KEY, fileName);
	// The file name property must be added before export runs so it is included in the XML; it
	// also stays on the passed resource afterwards.
	export(aResource, aResourceFolder);
    }

    public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
	dataReaderFactory = aDataReaderFactory;
    }
}
