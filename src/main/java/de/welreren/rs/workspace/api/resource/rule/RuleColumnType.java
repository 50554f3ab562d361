package de.welreren.rs.workspace.api.resource.rule;

/**
 * Rules column type up:
 *   STRING
 *   NUMBER
 *   DATE
 *   BOOLEAN
 *   REAL
 */
public enum RuleColumnType {
	
	/**
	 * RuleConditionColumn uses STRING when no type has been set.
	 */
	STRING,
	
	NUMBER,
	
	DATE,
	
	BOOLEAN,
	
	REAL
	
}
