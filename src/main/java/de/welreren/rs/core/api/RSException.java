/*
 * Checked exception carrying an error code (rs.error by default), a message template and a
 * properties map. getMessage fills each {{key}} in the template with that property's text, so the
 * message is rebuilt from the current properties on every call.
 */
package de.welreren.rs.core.api;

public class RSException extends Exception
{
	private static final long serialVersionUID = 1L;
	protected static final String UNDEFINED = "undefined";
	
	private String code = "rs.error";
	private String template;
	private RSProperties properties;

	public RSException()
	{	}

	public RSException(String aMessage)
	{
		super(aMessage);
		// Only constructors taking a message set the template; the others leave it null, so
		// getMessage returns null.
		setTemplate(aMessage);
	}

	public RSException(Throwable aT)
	{
		super(aT);
	}

	public RSException(String aMessage, Throwable aT)
	{
		super(aMessage, aT);
		setTemplate(aMessage);
	}
	
	public void setTemplate(String aTemplate)
	{
		template = aTemplate;
	}
	
	public String getTemplate()
	{
		return template;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String aCode)
	{
		code = aCode;
	}

	public RSProperties getProperties()
	{
		if (properties == null)
		{
			properties = new RSProperties();
		}
		return properties;
	}

	public String getProperty(String aKey)
	{
		return getProperties().getProperty(aKey);
	}
	
	public void setProperties(RSProperties aProperties)
	{
		properties = aProperties;
	}

	public RSException code(String aCode)
	{
		setCode(aCode);
		return this;
	}
	
	public RSException properties(RSProperties aProperties)
	{
		setProperties(aProperties);
		return this;
	}	
	
	public RSException add(String aKey, String aValue)
	{
		// Null is stored as undefined because setProperty would otherwise remove the key.
		getProperties().setProperty(aKey, aValue ==	null ? UNDEFINED : aValue);
		return this;
	}

	@Override
	public String getMessage()
	{
		String msg = getTemplate();
		if (msg == null)
		{
			return msg;
		}

		// Example: template unknown {{obj}}[{{id}}] with obj=user and id=42 gives unknown
		// user[42]; placeholders with no property stay as written.
		for (String key : getProperties().keySet())
		{
			String value = getProperties().getProperty(key);
			msg = msg.replace("{{" + key + "}}", value != null ? value : UNDEFINED);
		}
		
		return msg;
	}

	@Override
	public String toString()
	{
		String s = getClass().getName();
		String message = getMessage();
		// Gives the class name and the code in brackets, then a colon and the message when there
		// is one.
		return (message != null) ? (s + "[" + getCode() + "]: " + message) : (s + "[" + getCode() + "]");
	}
}
