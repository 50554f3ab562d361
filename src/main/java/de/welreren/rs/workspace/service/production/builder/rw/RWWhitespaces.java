/*
 * Groups whitespace entries with a maximum space value and an overflow mode. The entry list and
 * the overflow mode are filled in lazily, so RWWhitespacesConverter can read both without null
 * checks.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import de.welreren.rs.workspace.api.RSWhiteSpaceOverflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Whitspaces
 */
public class RWWhitespaces implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<RWWhitespace> whitespaces;
	/**
	 * Plain int defaulting to 0; the converter appends "%", so 30 is written as "30%".
	 */
	private int maxSpace;
	private RSWhiteSpaceOverflow overflow;

	public List<RWWhitespace> getWhitespaces() {
		if (whitespaces == null) {
			whitespaces = new ArrayList<RWWhitespace>();
		}
		return whitespaces;
	}

	public void setWhitespaces(List<RWWhitespace> aWhitespaces) {
		this.whitespaces = aWhitespaces;
	}

	public int getMaxSpace() {
		return maxSpace;
	}

	public void setMaxSpace(int aMaxSpace) {
		maxSpace = aMaxSpace;
	}

	public RSWhiteSpaceOverflow getOverflow() {
		// A null overflow is replaced by NOTALLOWED and stored, even after setOverflow(null), so
		// later calls return the same value.
		if (overflow == null) {
			overflow = RSWhiteSpaceOverflow.NOTALLOWED;
		}
		return overflow;
	}

	public void setOverflow(RSWhiteSpaceOverflow aOverflow) {
		this.overflow = aOverflow;
	}
}
