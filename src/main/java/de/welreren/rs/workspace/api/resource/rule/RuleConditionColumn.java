/*
 * Condition column that adds a string value and a RuleColumnType to the inherited name. The name,
 * value and type methods each return this for chaining.
 */
package de.welreren.rs.workspace.api.resource.rule;

/**
 * condition column with a value and a type (string, number, date, ...)
 */
public class RuleConditionColumn extends RuleColumn {

	public static final long serialVersionUID = 1L;
	
	private String value;
	private RuleColumnType type;
	
	@Override
	public RuleConditionColumn name(String aName) {
		setName(aName);
		return this;
	}
	
	public RuleConditionColumn value(String aValue) {
		setValue(aValue);
		return this;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String aValue) {
		value = aValue;
	}
	
	public RuleConditionColumn type(RuleColumnType aType) {
		setType(aType);
		return this;
	}
	
	/**
	 * A null type is replaced by STRING and stored on first read, so after setType(null) the
	 * getter still returns STRING.
	 */
	public RuleColumnType getType() {
		if (type == null) {
			type = RuleColumnType.STRING;
		}
		return type;
	}
	public void setType(RuleColumnType aType) {
		type = aType;
	}

}
