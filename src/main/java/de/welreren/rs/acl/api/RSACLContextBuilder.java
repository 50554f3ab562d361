/*
 * Builds an RSACLContext through a chain of calls. User groups are registered by id; each rule is
 * started by open(), given a path, users through grant or deny, and rights, then appended to the
 * context by close(). The rule field holds the single open rule between calls. User names are
 * resolved against the groups defined so far, so groups must be created before the rules or groups
 * that name them, and rules take effect in close order, the last matching rule deciding.
 */
package de.welreren.rs.acl.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSACLContextBuilder
{
	private Map<String,RSACLUserGroup> userGroups = 
			new HashMap<String,RSACLUserGroup>();
	
	private RSACLRule rule;
	
	private RSACLContext ctx;
	
	public RSACLContext getContext()
	{
		if( ctx == null )
			ctx = new RSACLContext();
		return ctx;
	}

	public RSACLContextBuilder createUserGroup(
		String aID, 
		String aDescription,
		List<String> aUsers)
	{
		return createUserGroup(
			aID, 
			aDescription, 
			aUsers.toArray(new String[aUsers.size()]));
	}
	
	public RSACLContextBuilder createUserGroup(
		String aID, 
		String aDescription,
		String... aUsers)
	{
		// Group ids must be unique; a second definition throws instead of replacing the first.
		if( userGroups.containsKey(aID) )
			throw new RuntimeException("user-group["+aID+"] already defined");
		RSACLUserGroup group = new RSACLUserGroup().id(aID).description(aDescription);
		for(String next : aUsers){
			// A member name that matches an existing group nests that group; any other name
			// becomes a plain user with that id.
			RSACLUser user = userGroups.get(next);
			if( user == null )
				user = new RSACLUser().id(next);
			group.addUser(user);
		}
		userGroups.put(group.getID(), group);
		return this;
	}

	public RSACLContextBuilder open()
	{
		if( rule != null )
			throw new RuntimeException("rule already open");
		rule = new RSACLRule();
		return this;
	}
	
	public RSACLContextBuilder path(
		String aPath)
	{
		if( rule == null )
			throw new RuntimeException("rule not open");
		rule.setPath(new RSACLPath().path(aPath));
		return this;
	}

	public RSACLContextBuilder close()
	{
		if( rule == null )
			throw new RuntimeException("rule not open");
		// The context votes in the order rules are added here, so close order decides which rule
		// overrides another.
		getContext().addVoter(rule);
		rule = null;
		return this;
	}
	
	private RSACLContextBuilder setUsers(
			RSACLRuleType aType,
			String... aUsers)
	{
		if( rule == null )
			throw new RuntimeException("rule not open");
		// The type is overwritten on each call while users accumulate, so calling grant and deny
		// on one rule keeps the users of both with the type of the last call.
		rule.setType(aType);
		for(String next : aUsers){
			RSACLUser user = userGroups.get(next);
			if( user == null )
				user = new RSACLUser().id(next);
			rule.addUser(user);
		}
		return this;
	}
	
	public RSACLContextBuilder grant(
		List<String> aUsers)
	{
		return grant(aUsers.toArray(new String[aUsers.size()]));
	}
	
	public RSACLContextBuilder grant(
		String... aUsers)
	{
		return setUsers(RSACLRuleType.GRANT, aUsers);
	}
	
	public RSACLContextBuilder deny(
		List<String> aUsers)
	{
		return deny(aUsers.toArray(new String[aUsers.size()]));
	}
	
	public RSACLContextBuilder deny(
		String... aUsers)
	{
		return setUsers(RSACLRuleType.DENY, aUsers);
	}

	public RSACLContextBuilder rights(
		List<String> aRights)
	{
		return rights(aRights.toArray(new String[aRights.size()]));
	}
	
	public RSACLContextBuilder rights(
		String... aRights)
	{
		// Needs a rule opened by open(); each name becomes an action matched by id, and "*"
		// matches every action.
		for(String next : aRights)
			rule.addAction(new RSACLAction().id(next));
		return this;
	}
}
