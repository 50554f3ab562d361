/*
 * Rejected status change with code rs.invalid-status-change; for order, 7, OPEN and CLOSED the
 * message reads can not change order[7] status from[OPEN] to[CLOSED].
 */
package de.welreren.rs.core.api;

public class RSStatusChangeException extends RSException
{
	private static final long serialVersionUID = 1L;

	private String object;
	private Object sourceStatus;
	private Object targetStatus;

	public RSStatusChangeException()
	{	}

	public RSStatusChangeException(String aObjectType, String aObjectID, Object aStatusFrom, Object aStatusTo)
	{
		super("can not change {{obj}}[{{id}}] status from[{{from}}] to[{{to}}]");
		setCode("rs.invalid-status-change");
		add("obj", aObjectType);
		add("id", aObjectID);
		// String.valueOf turns a null status into the text null, so a status never becomes
		// undefined, unlike a null type or id.
		add("from", String.valueOf(aStatusFrom));
		add("to", String.valueOf(aStatusTo));

		object = aObjectID;
		sourceStatus = aStatusFrom;
		targetStatus = aStatusTo;
	}

	public String getObject()
	{
		return object;
	}

	public Object getSourceStatus()
	{
		return sourceStatus;
	}

	public Object getTargetStatus()
	{
		return targetStatus;
	}
}
