/*
 * Holds an ordered list of supplements and one flag that says whether optional supplements may
 * raise postage. RWSupplementsConverter writes the flag as an attribute and each entry as a child.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplements ( Beilagen)
 */
public class RWSupplements implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<RWSupplement> supplements;
	/**
	 * Defaults to false until set.
	 */
	private boolean optionalSupplementsCanIncreasePostage;

	public List<RWSupplement> getSupplements() {
		// Creates the list lazily, so callers may add to the returned list directly; after
		// setSupplements(null) the next call stores a fresh empty list.
		if (supplements == null) {
			supplements = new ArrayList<RWSupplement>();
		}
		return supplements;
	}

	public void setSupplements(List<RWSupplement> aSupplements) {
		this.supplements = aSupplements;
	}

	public boolean isOptionalSupplementsCanIncreasePostage() {
		return optionalSupplementsCanIncreasePostage;
	}

	public void setOptionalSupplementsCanIncreasePostage(boolean aOptionalSupplementsCanIncreasePostage) {
		this.optionalSupplementsCanIncreasePostage = aOptionalSupplementsCanIncreasePostage;
	}
}
