/*
 * Holds one rule line as cells keyed by column name in a LinkedHashMap. Iteration therefore
 * follows insertion order, and each column name keeps at most one cell. setCells replaces the map;
 * the other methods use the map getCellMap creates on first use.
 */
package de.welreren.rs.workspace.api.resource.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleLine implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private Map<String,RuleCell> cells;

	public RuleLine addCell(RuleCell aCell) throws Exception {
		if (aCell == null) {
			throw new IllegalArgumentException("illegal null-cell");
		}
		// A cell whose column name is already present replaces the earlier one, and it keeps the
		// earlier cell's place in the order.
		getCellMap().put(aCell.getColumnName(), aCell);
		return this;
	}
	
	public RuleLine removeCell(RuleCell aCell) throws Exception {
		if (aCell == null) {
			throw new IllegalArgumentException("illegal null-cell");
		}
		getCellMap().remove(aCell.getColumnName());
		return this;
	}
	
	/**
	 * The new map is built completely before it is assigned, so a null cell throws and leaves the
	 * previous cells in place; if two cells share a column name, the later one is kept.
	 */
	public void setCells(List<RuleCell> aList) {
		Map<String, RuleCell> map = new LinkedHashMap<String, RuleCell>();
		for (RuleCell next: aList) {
			if (next == null) {
				throw new IllegalArgumentException("illegal null-cell");
			}
			map.put(next.getColumnName(), next);
		}
		cells = map;
	}
	
	/**
	 * Returns a copy in insertion order.
	 */
	public List<RuleCell> getCells() {
		return new ArrayList<RuleCell>(getCellMap().values());
	}
	
	public RuleCell getCell(String aColumnName) {
		return getCellMap().get(aColumnName);
	}

	private Map<String,RuleCell> getCellMap() {
		if (cells == null) {
			cells = new LinkedHashMap<String, RuleCell>();
		}
		return cells;
	}

}
