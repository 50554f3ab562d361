package de.welreren.rs.acl.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Definition of an abstract action for acl rules.<br/>
 * Actions are checked for equallity by using a actions-id.
 */
public class RSACLAction
	implements Serializable
{
	
	//##########################################################
	// Static section
	//##########################################################

	private static final long serialVersionUID = 1L;

	/**
	 * An action with this id matches every action. Only the receiver's id is checked.
	 */
	public static String MATCH_ALL = "*";
	
	/**
	 * abstract action for reading entitiy objects.
	 */
	public static RSACLAction READ = new RSACLAction().id("read");

	/**
	 * abstract action for creating entitiy objects.
	 */
	public static RSACLAction CREATE = new RSACLAction().id("create");

	/**
	 * abstract action for updating entitiy objects.
	 */
	public static RSACLAction UPDATE = new RSACLAction().id("update");

	/**
	 * abstract action for deleting entitiy objects.
	 */
	public static RSACLAction DELETE = new RSACLAction().id("delete");

	/**
	 * abstract action for operations in a test enviroment.
	 */
	public static RSACLAction TEST = new RSACLAction().id("test");

	/**
	 * abstract action for operations in a production enviroment.
	 */
	public static RSACLAction PRODUCTION = new RSACLAction().id("production");
	
	//##########################################################
	// Member section
	//##########################################################
	
	private String id;

	/**
	 * sets the action id
	 */
	public RSACLAction id(String aID)
	{
		setID(aID);
		return this;
	}

	/**
	 * gets the action id
	 */
	public String getID()
	{
		// A null id reads as the empty string, so match never compares against null.
		if( id == null )
			id = "";
		return id;
	}

	/**
	 * sets the action id
	 */
	public void setID(String aID)
	{
		id = aID;
	}

	/**
	 * Tests, if this action matches the given one.<br/>
	 * MATCH_ALL matches all other actions.<br/> 
	 * Two actions match, if their ids are the same.
	 * @param aAction - given action
	 * @return true, if the action match
	 */
	public boolean match(
		RSACLAction aAction)
	{
		// Matching runs one way: a rule action "*" matches any requested action, but a requested
		// "*" only matches a rule action that is also "*".
		if( MATCH_ALL.equals(getID()) )
			return true;
		return getID().equals(aAction.getID());
	}

	@Override
	public String toString()
	{
		// Returns the raw field, which may be null, unlike getID.
		return id;
	}
	
	/**
	 * Lists the predefined action ids in declaration order. MATCH_ALL is not included.
	 */
	public static List<String> getAllIDs(){
		List<String> result = new ArrayList<String>();
		result.add(READ.getID());
		result.add(CREATE.getID());
		result.add(UPDATE.getID());
		result.add(DELETE.getID());
		result.add(TEST.getID());
		result.add(PRODUCTION.getID());
		return result;
	}
}
