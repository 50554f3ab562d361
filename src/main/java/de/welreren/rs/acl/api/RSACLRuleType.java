package de.welreren.rs.acl.api;

/**
 * assignment type for acl rule.
 */
public enum RSACLRuleType
{
	/**
	 * grant user-rights 
	 */
	GRANT,
	
	/**
	 * deny user-rights 
	 */
	DENY
}
