/*
 * Common contract for rules and contexts: vote GRANTED, DENIED or ABSTAINED for a path, user and
 * action.
 */
package de.welreren.rs.acl.api;

public interface RSACLVoter
{
	public RSACLVote vote(
		RSACLPath aPath, 
		RSACLUser aUser,
		RSACLAction aAction);
}
