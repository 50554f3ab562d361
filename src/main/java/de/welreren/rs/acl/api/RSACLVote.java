package de.welreren.rs.acl.api;

/**
 * ABSTAINED means no rule applied to the request.
 */
public enum RSACLVote
{
	/**
	 * grant user-rights 
	 */
	GRANTED,
	
	/**
	 * deny user-rights 
	 */
	DENIED,
	
	/**
	 * the vote is not yet assigned with rights. 
	 */
	ABSTAINED;
}
