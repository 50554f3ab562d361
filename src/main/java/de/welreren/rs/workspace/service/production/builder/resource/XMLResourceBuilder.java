/*
 * Writes one resource as XML into a file named after the resource: the header line first, then the
 * XStream output of the whole RSResource.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.RSResourceContent;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds a resource of a production bundle as an XML file named after the resource, written by
 * this package's RSResourceConverter. Subclasses register the converters their content needs.
 */
public class XMLResourceBuilder<T extends RSResourceContent> {
	public static final String RESOURCE_ENDING = ".xml";
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

	/**
	 * Static, so one instance is shared by every builder and every content type; converters a
	 * subclass registers apply to all of them.
	 */
	protected static final XStream XSTREAM = XStreamFactory.getXStream();
	static {
		XSTREAM.registerConverter(new RSResourceConverter());
		XSTREAM.alias("resource", RSResource.class);
	}

	protected Log log = LogFactory.getLog(getClass());

	public void build(RSResource<T> aResource, File aResourceFolder) throws Exception {
		// An existing file of the same name is overwritten; for example, a resource named letter
		// becomes letter.xml.
		File file = new File(aResourceFolder, aResource.getName() + RESOURCE_ENDING);
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			// The header is written by hand before XStream's output, so the file starts with the
			// standalone UTF-8 declaration.
			writer.write(XML_HEADER);
			writer.write("\n");
			XSTREAM.toXML(aResource, writer);
		} finally {
			writer.close();
		}
		log.debug("built resource[" + aResource.getName() + "] into [" + file.getAbsolutePath() + "]");
	}
}
