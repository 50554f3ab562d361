/*
 * Orders fonts by name, with null fonts first, then fonts whose name is null, then the rest by
 * case-sensitive String.compareTo, so "B" sorts before "a".
 */
package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.workspace.api.RSFont;

import java.util.Comparator;

public class RSFontComparator implements Comparator<RSFont>
{
	@Override
	public int compare(RSFont aLeft, RSFont aRight)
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
