package de.welreren.rs.acl.api;

import java.io.Serializable;
import java.util.regex.Pattern;

public class RSACLPath
	implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * the matching path<br/>
	 * '?' and '*' are matching
	 * characters. 
	 */
	private String path;
	
	/**
	 * the transient path matcher <br/>
	 * reg-ex translation of this path
	 * for test purposes.
	 * This attribute is used as a cache.
	 */
	private transient String matcher;

	public String getPath()
	{
		return path;
	}

	public void setPath(
		String aPath)
	{
		path = aPath;
		// Clears the cached regex so the next match rebuilds it from the new path.
		matcher = null;
	}

	public RSACLPath path(String aPath)
	{
		setPath(aPath);
		return this;
	}
	
	@Override
	public String toString()
	{
		return path;
	}
	
	public boolean match(
		RSACLPath aPath)
	{
		if( (path == null) || (aPath == null) || (aPath.path == null)  )
			return false;
		if( matcher == null ){
			// Other characters are quoted literally, "?" matches one character and "*" matches any run, even across line
			// breaks, e.g. "/tx/ab*" becomes "\Q/tx/ab\E(?s).*\Q\E". The whole path must match.
			matcher = Pattern.quote(path)
				.replace("?", "\\E.\\Q")
				.replace("*", "\\E(?s).*\\Q");
		}
		return aPath.path.matches(matcher);
	}
}
