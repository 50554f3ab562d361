package de.welreren.rs.core.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.Writer;

public class EntityXStreamFactory {
	
	public static XStream getXStream() {
		// Each call builds a new XStream whose writer is an EntityWriter; reading uses the
		// StaxDriver's normal reader.
		XStream xstream = new XStream(new StaxDriver() {
			@Override
			public HierarchicalStreamWriter createWriter(Writer out) {
				return new EntityWriter(out);
			}
		});
		// XStream reads only the types it is told of: the project's own and its defaults.
		xstream.allowTypesByWildcard(new String[] { "de.welreren.**" });
		return xstream;
	}
	
}
