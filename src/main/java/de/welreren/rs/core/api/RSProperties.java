/*
 * String-keyed map of arbitrary values in which setting null removes the key, so a null from get
 * means the key is absent unless put stored null directly. The getters return the value's toString
 * text.
 */
package de.welreren.rs.core.api;

import java.util.HashMap;
import java.util.Map;

public class RSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;
	
	public RSProperties()
	{ }
	
	public RSProperties(RSProperties aProperties)
	{
		super(aProperties);
	}
	
	public RSProperties(Map<String, Object> aProperties)
	{
		super(aProperties);
	}
	
	public void setProperty(String aKey, String aValue)
	{
		if (aValue == null)
		{
			remove(aKey);
		}
		else
		{
			put(aKey, aValue);
		}
	}

	public String getProperty(String aKey)
	{
		Object obj = get(aKey);
		return obj != null ? obj.toString() : null;
	}

	public String getProperty(String aKey, String aDefault)
	{
		Object obj = get(aKey);
		// Falls back to aDefault only when the key is absent or holds null.
		return obj != null ? obj.toString() : aDefault;
	}

	public void set(String aKey, Object aValue)
	{
		if (aValue == null)
		{
			remove(aKey);
		}
		else
		{
			put(aKey, aValue);
		}
	}
}
