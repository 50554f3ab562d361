/*
 * Combines RSACLVoter instances into one voter. vote asks each voter in list order and returns the
 * last vote that is not ABSTAINED, or ABSTAINED when none decides, so a later voter overrides
 * earlier ones: a grant followed by a matching deny yields DENIED.
 */
package de.welreren.rs.acl.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RSACLContext 
	implements RSACLVoter, Serializable
{
	private static final long serialVersionUID = 1L;

	private List<RSACLVoter> voters;

	public List<RSACLVoter> getVoters()
	{
		if( voters == null )
			voters = new ArrayList<>();
		return voters;
	}

	public void setVoters(
		List<RSACLVoter> aVoters)
	{
		voters = aVoters;
	}
	
	public RSACLContext addVoter(
		RSACLVoter aVoter)
	{
		getVoters().add(aVoter);
		return this;
	}
	
	@Override
	public RSACLVote vote(
		RSACLPath aPath, 
		RSACLUser aUser,
		RSACLAction aAction)
	{
		RSACLVote vote = RSACLVote.ABSTAINED;
		for(RSACLVoter voter : getVoters() ){
			RSACLVote next = voter.vote(aPath, aUser, aAction);
			if( RSACLVote.ABSTAINED.equals(next) )
				continue;
			vote = next;
		}
		return vote;
	}
}
