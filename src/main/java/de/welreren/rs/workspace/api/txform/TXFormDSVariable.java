/*
 * A named variable with a description and an ordered list of values, built fluently through name,
 * description and addValue, each returning this.
 */
package de.welreren.rs.workspace.api.txform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TXFormDSVariable implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String DS_VARIABLE_NAMESPACE = "DS.";
	/**
	 * The dot is escaped so it matches only a literal dot, giving DS\.[A-Za-z0-9_\-]+. With
	 * matches(), "DS.page_1" passes, while "DS." and "ds.x" fail.
	 */
	public static final Pattern DS_NAME_PATTERN = Pattern.compile(DS_VARIABLE_NAMESPACE.replace(".", "\\.") + "[A-Za-z0-9_\\-]+");
	private String name;
	private String description;
	private List<TXFormDSVariableValue> values;

	public TXFormDSVariable name(String aName)
	{
		setName(aName);
		return this;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String aName)
	{
		name = aName;
	}

	public TXFormDSVariable description(String aDescription)
	{
		setDescription(aDescription);
		return this;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String aDescription)
	{
		description = aDescription;
	}

	/**
	 * Created empty on first access, so addValue works without a prior setValues; the returned
	 * list is the stored one.
	 */
	public List<TXFormDSVariableValue> getValues()
	{
		if (values == null)
		{
			values = new ArrayList<>();
		}
		return values;
	}

	public void setValues(List<TXFormDSVariableValue> aValues)
	{
		values = aValues;
	}

	public TXFormDSVariable addValue(TXFormDSVariableValue aValue)
	{
		getValues().add(aValue);
		return this;
	}
}
