package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.Writer;

public class XStreamFactory {

	/**
	 * Each call builds a new instance. Only writing is customised: output goes through
	 * CDATAWriter, while reading uses the default StaxDriver reader.
	 */
	public static XStream getXStream() {
		XStream xstream = new XStream(new StaxDriver() {
			public HierarchicalStreamWriter createWriter(Writer out) {
				return new CDATAWriter(out);
			}
		});
		// XStream reads only the types it is told of: the project's own and its defaults.
		xstream.allowTypesByWildcard(new String[] { "de.welreren.**" });
		return xstream;
	}
	
}
