/*
 * Orders RSShape objects by ascending z-index; a null shape sorts before any non-null shape, and
 * two nulls compare equal.
 */
package de.welreren.rs.workspace.api;

import java.util.Comparator;

/**
 * Comparator für {@link RSShape}, sortiert nach Z-Index
 */
public class RSShapeZIndexComparator implements Comparator<RSShape>
{
  public int compare (RSShape aLeft, RSShape aRight)
  {
    if (aLeft == null)
    {
      return (aRight == null) ? 0 : -1;
    }
    if (aRight == null)
    {
      return 1;
    }
    return Integer.valueOf (aLeft.getZIndex ()).compareTo (Integer.valueOf (aRight.getZIndex ()));
  }
}
