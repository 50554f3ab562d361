package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.workspace.api.resource.RichTextResourceContent;

/**
 * Builder-Prozess für eine Rich-Text-Ressource.
 * 
 */
public class RichTextResourceBuilder extends XMLResourceBuilder<RichTextResourceContent> {
	// Es erfolgt gegenwärtig keine spezielle Validierung als Rich-Text
}
