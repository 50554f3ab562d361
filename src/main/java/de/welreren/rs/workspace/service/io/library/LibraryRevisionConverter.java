/*
 * XStream converter for RSRevision objects in a library export. marshal writes an exportversion
 * attribute, then description and content children. unmarshal reads the description and content
 * back in that same order into a new RSRevision<RSLibraryContent>; it does not read the
 * exportversion attribute.
 */
package de.welreren.rs.workspace.service.io.library;

import de.welreren.rs.core.util.VersionUtil;
import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A library revision in its export file: description and content, as the schema revision's.
 */
public class LibraryRevisionConverter extends AbstractIOConverter {

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class aClass) {
        // Matches RSRevision exactly, so subclasses are left to other converters.
        return RSRevision.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        RSRevision<?> revision = (RSRevision<?>) aObject;
        // Attributes must be added before any child node, as XStream's hierarchical writers
        // require.
        addAttribute(aWriter, "exportversion", VersionUtil.getVersion());
        addString(aWriter, "description", revision.getDescription());
        addDefault(aWriter, aContext, "content", revision.getContent());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
        RSRevision<RSLibraryContent> libraryRevision = new RSRevision<RSLibraryContent>();
        // Reading is positional: the description must come first, as marshal wrote it.
        libraryRevision.setDescription(getString(aReader));
        libraryRevision.setContent(getDefault(aReader, aContext, libraryRevision, RSLibraryContent.class));
        return libraryRevision;
    }
}
