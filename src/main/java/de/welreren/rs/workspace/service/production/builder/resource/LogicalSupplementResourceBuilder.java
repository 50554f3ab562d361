/*
 * Uses the inherited XML build; class initialization registers MaterialConverter on the inherited
 * static XSTREAM.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;

/**
 * Builder-Prozess für die Beilage.
 * 
 */
public class LogicalSupplementResourceBuilder extends XMLResourceBuilder<LogicalSupplementResourceContent> {

	static {
		XSTREAM.registerConverter(new MaterialConverter());
	}

}
