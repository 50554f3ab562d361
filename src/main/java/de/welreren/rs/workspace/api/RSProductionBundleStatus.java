package de.welreren.rs.workspace.api;

/**
 * Declaration order fixes ordinal() and compareTo, so inserting or reordering constants changes
 * them.
 */
public enum RSProductionBundleStatus {
	NEW         	/*new, nothing done yet*/,
	SCHEDULED		/*scheduled, ready for production generation*/,
	GENERATING  	/*currently generating*/,
	GENERATED   	/*production generated*/,
	TEST        	/*stable and ready for testing*/,
	ACCEPTED    	/*results accepted*/,
	REJECTED    	/*results rejected*/,
	ERROR       	/*generation error*/,
	PRODUCTION		/*up to date production bundle*/,
	DEPRECATED  	/*deprecated*/
}
