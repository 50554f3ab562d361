/*
 * One cell of a rule line, holding the name of the column it belongs to and its string value.
 * RuleLine stores a cell under its column name as read when the cell is added, so renaming the
 * cell afterwards leaves it under the old key.
 */
package de.welreren.rs.workspace.api.resource.rule;

import java.io.Serializable;

/**
 * cell of line
 */
public class RuleCell implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private String columnName;
	private String value;
	
	public RuleCell columnName(String aName) {
		setColumnName(aName);
		return this;
	}
	
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String aColumnName) {
		columnName = aColumnName;
	}
	
	public RuleCell value(String aValue) {
		setValue(aValue);
		return this;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String aValue) {
		value = aValue;
	}
	
}
