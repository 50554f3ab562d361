package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.workspace.api.resource.WhitespaceResourceContent;

/**
 * Builder for a {@link WhitespaceResourceContent} - builds a xml resource usually named
 * <tt>whitespace.xml</tt>.
 */
public class WhitespaceResourceBuilder  extends XMLResourceBuilder<WhitespaceResourceContent> {
}
