/*
 * Orders variables by name for getVariables, with null variables first, then null names, then
 * case-sensitive String.compareTo, so "DS.B" precedes "DS.a".
 */
package de.welreren.rs.workspace.api.txform;

import java.util.Comparator;

public class TXFormDSVariableComparator implements Comparator<TXFormDSVariable>
{
	@Override
	public int compare(TXFormDSVariable aLeft, TXFormDSVariable aRight)
	{
		if(aLeft == null)
		{
			return (aRight == null) ? 0 : -1;
		}
		if(aRight == null)
		{
			return 1;
		}

		String left = aLeft.getName();
		String right = aRight.getName();
		
		if(left == null)
		{
			return (right == null) ? 0 : -1;
		}
		if(right == null)
		{
			return 1;
		}
		return left.compareTo(right);
	}
}
