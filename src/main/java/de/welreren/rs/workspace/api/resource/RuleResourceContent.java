/*
 * Models a rule table as an ordered list of columns plus a list of lines. Result and condition
 * columns share the one columns list and are told apart by instanceof. The result-column accessors
 * find or replace RuleResultColumn entries, the condition-column accessors filter or replace
 * RuleConditionColumn entries, and removeColumn drops entries by name. Both lists are created on
 * first get, so the getters return null only if a setter stored null.
 */
package de.welreren.rs.workspace.api.resource;

import de.welreren.rs.workspace.api.resource.rule.RuleColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * rule content
 */
public class RuleResourceContent extends RSResourceContent implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private List<RuleColumn> columns;
	private List<RuleLine> lines;
	
	public List<RuleLine> getLines() {
		if (lines == null) {
			lines = new ArrayList<RuleLine>();
		}
		return lines;
	}
	public void setLines(List<RuleLine> aLines) {
		lines = aLines;
	}

	public RuleResourceContent addLine(RuleLine aLine) {
		getLines().add(aLine);
		return this;
	}
	
	/**
	 * Removes only when the index is below the list size, so an index at or past the end leaves
	 * the lines unchanged; a negative index still reaches remove, which throws
	 * IndexOutOfBoundsException.
	 */
	public RuleResourceContent removeLine(int aPosition) {
		if (getLines().size() > aPosition) {
			getLines().remove(aPosition);
		}
		return this;
	}
	
	public List<RuleColumn> getColumns() {
		if (columns == null) {
			columns = new ArrayList<RuleColumn>();
		}
		return columns;
	}
	public void setColumns(List<RuleColumn> aColumns) {
		columns = aColumns;
	}
	
	/**
	 * Returns the first RuleResultColumn in column order, or null when the list holds none.
	 */
	public RuleResultColumn getResultColumn() {
		for (RuleColumn nextColumn: getColumns()) {
			if (nextColumn instanceof RuleResultColumn) {
				return (RuleResultColumn) nextColumn;
			}
		}
		return null;
	}
	/**
	 * Drops every existing RuleResultColumn before appending the new one at the end, so right
	 * after this call the list holds exactly the given result column.
	 */
	public void setResultColumn(RuleResultColumn aResultColumn) {
		Iterator<RuleColumn> i = getColumns().iterator();
		while (i.hasNext()) {
			RuleColumn next = i.next();
			if (next instanceof RuleResultColumn) {
				i.remove();
			}
		}
		getColumns().add(aResultColumn);
	}
	
	/**
	 * Builds a fresh list on each call, so adding to or removing from the returned list does not
	 * change the columns.
	 */
	public List<RuleConditionColumn> getConditionColumns() {
		List<RuleConditionColumn> conditionColumns = new ArrayList<RuleConditionColumn>();
		for (RuleColumn nextColumn: getColumns()) {
			if (nextColumn instanceof RuleConditionColumn) {
				conditionColumns.add((RuleConditionColumn) nextColumn);
			}
		}
		return conditionColumns;
	}
	/**
	 * The remaining columns keep their order and the new condition columns are appended after
	 * them; for example [C1, R, C2] set with [C3] becomes [R, C3].
	 */
	public void setConditionColumns(List<RuleConditionColumn> aConditionColumns) {
		Iterator<RuleColumn> i = getColumns().iterator();
		while (i.hasNext()) {
			RuleColumn next = i.next();
			if (next instanceof RuleConditionColumn) {
				i.remove();
			}
		}
		getColumns().addAll(aConditionColumns);
	}
	
	public RuleResourceContent addColumn(RuleColumn aColumn) {
		getColumns().add(aColumn);
		return this;
	}

	/**
	 * Removes every column whose name equals the argument, not only the first match; a null name
	 * removes nothing.
	 */
	public RuleResourceContent removeColumn(String aColumnName) {
		if (aColumnName != null) {
			Iterator<RuleColumn> i = getColumns().iterator();
			while (i.hasNext()) {
				RuleColumn nextColumn = i.next();
				if (aColumnName.equals(nextColumn.getName())) {
					i.remove();
				}
			}
		}
		return this;
	}

}
