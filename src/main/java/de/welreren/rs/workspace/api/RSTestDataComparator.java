/*
 * Sorts test data by name with String.compareTo, so ordering is case-sensitive; null entries, and
 * entries with a null name, come before all others, and two such nulls compare equal.
 */
package de.welreren.rs.workspace.api;

import java.util.Comparator;

/**
 * Comparator fuer {@link RSTestData}, sortiert alphabetisch nach Namen
 */
public class RSTestDataComparator implements Comparator<RSTestData>
{
  @Override
  public int compare (RSTestData aLeft, RSTestData aRight)
  {
    if (aLeft == null)
    {
      return (aRight == null) ? 0 : -1;
    }
    if (aRight == null)
    {
      return 1;
    }
    String left = aLeft.getName ();
    String right = aRight.getName ();
    if (left == null)
    {
      return (right == null) ? 0 : -1;
    }
    if (right == null)
    {
      return 1;
    }
    return left.compareTo (right);
  }
}
