/*
 * A user group is a user whose match succeeds when any member matches, so a rule can name the
 * group in place of its members, and members may themselves be groups. The group's own id is not
 * compared in match, so a group with no members matches nobody.
 */
package de.welreren.rs.acl.api;

import java.util.ArrayList;
import java.util.List;

public class RSACLUserGroup
	extends RSACLUser
{
	private static final long serialVersionUID = 1L;

	private List<RSACLUser> users;
	
	private String description;
	
	@Override
	public RSACLUserGroup id(String aID)
	{
		setID(aID);
		return this;
	}
	
	public RSACLUserGroup description(String aDescription)
	{
		setDescription(aDescription);
		return this;		
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(
		String aDescription)
	{
		description = aDescription;
	}

	public List<RSACLUser> getUsers()
	{
		if( users == null )
			users = new ArrayList<>();
		return users;
	}

	public void setUsers(List<RSACLUser> aUsers)
	{
		users = aUsers;
	}

	public RSACLUserGroup addUser(
		RSACLUser aUser)
	{
		getUsers().add(aUser);
		return this;
	}
	
	@Override
	public boolean match(RSACLUser aUser)
	{
		for(RSACLUser next : getUsers()){
			if( next.match(aUser) )
				return true;
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		// Brackets set groups apart from plain users in rule output, e.g. "[pf]".
		return new StringBuilder()
			.append("[").append(getID()).append("]")
			.toString();
	}
}
