/*
 * Lookup failure with code rs.unknown and message unknown type[id]; the object field keeps the id,
 * not the type.
 */
package de.welreren.rs.core.api;

public class RSUnknownEntityException extends RSException
{
	private static final long serialVersionUID = 1L;
	
	private String object;

	public RSUnknownEntityException()
	{	}

	public RSUnknownEntityException(String aObjectType, String aObjectID)
	{
		super("unknown {{obj}}[{{id}}]");
		setCode("rs.unknown");
		add("obj", aObjectType);
		add("id", aObjectID);
		
		object = aObjectID;
	}

	public String getObject()
	{
		return object;
	}
}
