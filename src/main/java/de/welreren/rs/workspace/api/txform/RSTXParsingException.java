/*
 * Reports a parsing failure for an XPath in a config file, carrying a fixed code plus xpath and
 * filepath values named like the message placeholders.
 */
package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.core.api.RSException;

public class RSTXParsingException extends RSException
{
	private static final long serialVersionUID = 1L;

	public RSTXParsingException()
	{
		super();
	}

	public RSTXParsingException(String aXPath, String aFilePath)
	{
		super("parsing error for [{{xpath}}] in config-file[{{filepath}}]");
		setCode("rs.txform-revision.import.parsing-error");
		add("xpath", aXPath);
		add("filepath", aFilePath);
	}
}
