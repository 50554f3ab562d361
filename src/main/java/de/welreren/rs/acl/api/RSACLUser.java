/*
 * Identifies an ACL subject by id and can carry a Spring Security Authentication, which is
 * transient and so dropped on serialization. A user whose id is "*" matches any user; otherwise
 * match compares ids, with a missing id read as the empty string.
 */
package de.welreren.rs.acl.api;

import java.io.Serializable;

import org.springframework.security.core.Authentication;

public class RSACLUser
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	
	public static String ALL = "*";
	
	private String id;
	
	private transient Authentication authentication;
	
	public RSACLUser id(String aID)
	{
		setID(aID);
		return this;
	}
	
	public RSACLUser authentication(Authentication aAuthentication)
	{
		setAuthentication(aAuthentication);
		return this;		
	}
	
	public Authentication getAuthentication()
	{
		return authentication;
	}

	public void setAuthentication(Authentication aAuthentication)
	{
		authentication = aAuthentication;
	}

	public String getID()
	{
		if( id == null )
			id = "";
		return id;
	}

	public void setID(String aID)
	{
		id = aID;
	}

	public boolean match(RSACLUser aUser)
	{
		// Only this side's "*" counts: an entry "me" asked to match a requested user with id "*"
		// compares "me" with "*" and fails.
		if( ALL.equals(getID()) )
			return true;
		return getID().equals(aUser.getID());
	}

	@Override
	public String toString()
	{
		return id;
	}
	
	
}
