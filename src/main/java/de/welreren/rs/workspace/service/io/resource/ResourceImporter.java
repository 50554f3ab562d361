/*
 * Reads a resource back from an exported XML file and, for binary resources, submits the file
 * found in the data subfolder to storage and stores the returned locator in the content. The
 * XStream instance is configured once with the same converters and aliases as the exporter, plus a
 * type whitelist applied before any XML is read. A DataWriterFactory must be set before importing
 * a binary resource.
 */
package de.welreren.rs.workspace.service.io.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.data.DataWriter;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.Map;

public class ResourceImporter extends RSAbstractService {

    protected static final XStream XSTREAM = XStreamFactory.getXStream();

    private DataWriterFactory dataWriterFactory;

    static {
	ResourceImporter.XSTREAM.alias("resource", RSResource.class);
	ResourceImporter.XSTREAM.registerConverter(new RSResourceConverter());
	ResourceImporter.XSTREAM.registerConverter(new RuleConditionColumnConverter());
	ResourceImporter.XSTREAM.registerConverter(new RuleResultColumnConverter());
	ResourceImporter.XSTREAM.registerConverter(new RuleLineConverter());
	ResourceImporter.XSTREAM.aliasField("column", RuleCell.class, "columnName");
	ResourceImporter.XSTREAM.alias("column", RuleConditionColumn.class);
	ResourceImporter.XSTREAM.alias("column", RuleResultColumn.class);
	// NONE first removes every permission, then nulls, primitives, String, collections, maps and
	// types under de.welreren.rs are allowed; any other class named in the XML is rejected during
	// fromXML.
	ResourceImporter.XSTREAM.addPermission(NoTypePermission.NONE);
	ResourceImporter.XSTREAM.addPermission(NullPermission.NULL);
	ResourceImporter.XSTREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
	ResourceImporter.XSTREAM.allowTypes(new Class[] {String.class});
	ResourceImporter.XSTREAM.allowTypeHierarchy(Collection.class);
	ResourceImporter.XSTREAM.allowTypeHierarchy(Map.class);
	ResourceImporter.XSTREAM.allowTypesByWildcard(new String[] {"de.welreren.rs.**"});
    }

    /**
     * unmarshal resource from file and return instance unsaved!
     *
     * @param aResourceFile
     * @param aResourceDir
     * @return the unmarshalled resource
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public RSResource<? extends RSResourceContent> doImport(File aResourceFile, File aResourceDir) throws Exception {
	Reader reader = null;
	try {
	    reader = new InputStreamReader(new FileInputStream(aResourceFile), "UTF-8");
	    RSResource<? extends RSResourceContent> resource = (RSResource<? extends RSResourceContent>)
		    ResourceImporter.XSTREAM.fromXML(reader);
	    if (resource.getContent() instanceof BinaryResourceContent) {
		// a binary resource delivers raw-data in the export as well, import here
		File dataDir = new File(aResourceDir, ResourceExporter.RESOURCE_DATA_FOLDER);
		// The data file is named after the resource, matching the name the exporter copies it
		// under.
		File data = new File(dataDir, resource.getName());
		// data must stay inside the data folder
		if (!data.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
		    throw new Exception("invalid data path for resource[" + resource.getName() + "]");
		}
		// data must exist
		if (!data.exists()) {
		    throw new Exception("no data for resource[" + resource.getName() + "]");
		}
		BinaryResourceContent content = (BinaryResourceContent) resource.getContent();
		DataWriter dataWriter = dataWriterFactory.createWriter(null);
		String filename = resource.getProperty(ResourceExporter.BINARY_RESOURCE_FILENAME_KEY);
		// The original file name from the exported property is preferred; e.g. a resource logo
		// with property logo.png is submitted as logo.png, and without the property as logo.
		String locator = dataWriter.submit(data, (filename != null) ? filename : data.getName(), null);
		content.setDataLocator(locator);
	    }
	    return resource;
	} finally {
	    if (reader != null) {
		try {
		    // Close errors are ignored so that an import failure from the try block is what
		    // propagates.
		    reader.close();
		} catch (Throwable ignored) {
		}
	    }
	}
    }

    public void setDataWriterFactory(DataWriterFactory aDataWriterFactory) {
	dataWriterFactory = aDataWriterFactory;
    }
}
