/*
 * A single ACL rule voting on a path, user and action. It abstains unless its path pattern matches
 * the requested path, one of its users matches the user and one of its actions matches the action;
 * then it votes GRANTED for a GRANT rule and DENIED for any other type. Users and actions are
 * lists created on first access.
 */
package de.welreren.rs.acl.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RSACLRule
	implements RSACLVoter,Serializable
{
	private static final long serialVersionUID = 1L;
	
	private RSACLPath path;
	
	private RSACLRuleType type;
	
	private List<RSACLUser> users;
	
	private List<RSACLAction> actions;

	public RSACLPath getPath()
	{
		return path;
	}
	
	public void setPath(
		RSACLPath aPath)
	{
		path = aPath;
	}
	
	public RSACLRuleType getType()
	{
		return type;
	}

	public void setType(RSACLRuleType aType)
	{
		type = aType;
	}

	public List<RSACLUser> getUsers()
	{
		if( users == null )
			users = new ArrayList<RSACLUser>();
		return users;
	}

	public void setUsers(List<RSACLUser> aUsers)
	{
		users = aUsers;
	}

	public RSACLRule addUser(
		RSACLUser aUser)
	{
		getUsers().add(aUser);
		return this;
	}
	
	public List<RSACLAction> getActions()
	{
		if( actions == null )
			actions = new ArrayList<RSACLAction>();
		return actions;
	}

	public void setActions(List<RSACLAction> aActions)
	{
		actions = aActions;
	}

	public RSACLRule addAction(
		RSACLAction aAction)
	{
		getActions().add(aAction);
		return this;		
	}

	public boolean match(
		RSACLPath aPath)
	{
		// A rule without a pattern, or a request without a path, matches nothing, so the rule
		// abstains.
		if( path == null || aPath == null )
			return false;
		return path.match(aPath);
	}

	public boolean match(
		RSACLUser aUser)
	{
		// An empty user list matches nobody; an entry may be a group or the "*" user, which match
		// more than one id.
		for(RSACLUser next : getUsers()){
			if( next.match(aUser) )
				return true;
		}
		return false;
	}

	public boolean match(
		RSACLAction aAction)
	{
		// An empty action list matches nothing; an action entry with id "*" matches every action.
		for(RSACLAction next : getActions()){
			if( next.match(aAction) ){
				return true;
			}
		}
		return false;
	}

	@Override
	public RSACLVote vote(
		RSACLPath aPath, 
		RSACLUser aUser,
		RSACLAction aAction)
	{
		if( !match(aPath) )
			return RSACLVote.ABSTAINED;
		if( !match(aUser) )
			return RSACLVote.ABSTAINED;
		if( !match(aAction) )
			return RSACLVote.ABSTAINED;
		// The type must be set once all three parts match, since the switch on a null type throws
		// NullPointerException.
		switch(type){
		case GRANT:
			return RSACLVote.GRANTED;
		default:
			return RSACLVote.DENIED;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Produces three lines, e.g. "/tx/ab*", then "grant: me, ar, [pf]", then "read, update".
		sb.append(path).append("\n");
		sb.append(String.valueOf(type).toLowerCase()).append(": ");
		for(Iterator<RSACLUser> it1=getUsers().iterator(); it1.hasNext(); ){
			RSACLUser next = it1.next();
			sb.append(next);
			if( it1.hasNext() )
				sb.append(", ");
		}
		sb.append("\n");
		for(Iterator<RSACLAction> it2=getActions().iterator(); it2.hasNext(); ){
			RSACLAction next = it2.next();
			sb.append(next);
			if( it2.hasNext() )
				sb.append(", ");
		}
		return sb.toString();
	}
}
