/*
 * Orders entities by creation date ascending; an entity with a null date sorts before any dated
 * one, and two null dates compare equal.
 */
package de.welreren.rs.core.api;

import java.util.Comparator;
import java.util.Date;

public class RSEntityCreatedComparator implements Comparator<RSEntity>
{
	@Override
	public int compare(RSEntity aLeft, RSEntity aRight)
	{
		Date left = aLeft.getCreated();
		Date right = aRight.getCreated();
		if (left == null)
		{
			return right == null ?  0 : -1;
		}
		if (right == null)
		{
			return 1;
		}
		return left.compareTo(right);
	}
}
