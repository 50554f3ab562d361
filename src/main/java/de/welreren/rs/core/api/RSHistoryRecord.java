/*
 * Serializable log entry of date, action, user and message, built with chained setters or one of
 * the factories, which stamp the current time. The user defaults to SYSTEM. Records sort by date,
 * oldest first.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RSHistoryRecord implements Serializable, Comparable<RSHistoryRecord>
{
	private static final long serialVersionUID = 1L;

	public static final String SYSTEM_USER = "SYSTEM";
	public static final String UNKNOWN_USER = "UNKNOWN";

	private Date date;
	private String action;
	private String user = SYSTEM_USER;
	private String message;

	public RSHistoryRecord user(String aUser)
	{
		user = aUser;
		return this;
	}

	public RSHistoryRecord action(String aAction)
	{
		action = aAction;
		return this;
	}

	public RSHistoryRecord message(String aMessage)
	{
		message = aMessage;
		return this;
	}

	public RSHistoryRecord date(Date aDate)
	{
		date = aDate;
		return this;
	}

	public Date getDate()
	{
		return date;
	}

	public String getAction()
	{
		return action;
	}

	public String getUser()
	{
		return user;
	}

	public String getMessage()
	{
		return message;
	}

	public void setDate(Date aDate)
	{
		date = aDate;
	}

	public void setAction(String aAction)
	{
		action = aAction;
	}

	public void setUser(String aUser)
	{
		user = aUser;
	}

	public void setMessage(String aMessage)
	{
		message = aMessage;
	}

	@Override
	public int compareTo(RSHistoryRecord aRecord)
	{
		// A null argument sorts before this record; records without a date sort before dated ones
		// and tie with each other.
		if (aRecord == null)
		{
			return 1;
		}

		if (date == null)
		{
			return aRecord.date != null ? -1 : 0;
		}

		if (aRecord.date == null)
		{
			return 1;
		}

		return date.compareTo(aRecord.date);
	}

	public static String formatDate(Date aDate)
	{
		// A new formatter on each call, since SimpleDateFormat instances are not safe to share
		// across threads; output is day.month.year followed by 24-hour time with seconds.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return format.format(aDate);
	}

	public static RSHistoryRecord createUnknownUserRecord(String aMessage)
	{
		// Both factories set the date to now and the user to the matching constant; action stays
		// null.
		return new RSHistoryRecord().date(new Date()).user(UNKNOWN_USER).message(aMessage);
	}

	public static RSHistoryRecord createSystemUserRecord(String aMessage)
	{
		return new RSHistoryRecord().date(new Date()).user(SYSTEM_USER).message(aMessage);
	}
}
