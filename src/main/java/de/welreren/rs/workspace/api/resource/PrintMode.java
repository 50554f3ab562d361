package de.welreren.rs.workspace.api.resource;

/**
 * A null print mode on LogicalSupplementResourceContent reads as DEFAULT.
 */
public enum PrintMode {
	
	/** printer default - simplex or duplex by printer default settings  */
	DEFAULT,
	
	/** simplex mode - force print on one sided of sheet with blank back side */
	SIMPLEX,
	
	/** duplex mode - force print on one sided of sheet with second page on back side of sheet */
	DUPLEX

}
