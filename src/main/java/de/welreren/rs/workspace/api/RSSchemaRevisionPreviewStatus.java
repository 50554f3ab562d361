package de.welreren.rs.workspace.api;

/**
 * Declaration order fixes ordinal(). The status field of a preview stays null until it is set.
 */
public enum RSSchemaRevisionPreviewStatus {
	GENERATING,  			// generating preview	
	READY,       			// preview generated and ready
	ERROR        			// generation error
}
