package de.welreren.rs.workspace.api.resource.rule;

/**
 * result column representing a component type like finishing or position group
 */
public class RuleResultColumn extends RuleColumn {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * Narrows the return type so chained calls stay on the result column.
	 */
	@Override
	public RuleResultColumn name(String aName) {
		setName(aName);
		return this;
	}
	
}
