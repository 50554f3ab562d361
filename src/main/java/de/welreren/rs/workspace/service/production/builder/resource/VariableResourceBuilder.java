package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.workspace.api.resource.VariableResourceContent;

/**
 * Builder for a {@link VariableResourceContent} - builds a xml resource usually named
 * <tt>{extension}.xml</tt>.
 */
public class VariableResourceBuilder  extends XMLResourceBuilder<VariableResourceContent> {
}
