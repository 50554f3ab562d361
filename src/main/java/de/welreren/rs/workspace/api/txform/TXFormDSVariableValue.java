/*
 * Adds chaining setters to RSValue, so a value and its description can be set in one expression,
 * each returning this.
 */
package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.workspace.api.RSValue;

public class TXFormDSVariableValue extends RSValue
{
	private static final long serialVersionUID = 1L;

	public TXFormDSVariableValue value(String aValue)
	{
		setValue(aValue);
		return this;
	}

	public TXFormDSVariableValue description(String aDescription)
	{
		setDescription(aDescription);
		return this;
	}
}
