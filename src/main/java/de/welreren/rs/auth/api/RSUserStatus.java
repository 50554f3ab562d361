/*
 * Possible states of a user, stored in RSUser and filterable through RSUserQuery.
 */
package de.welreren.rs.auth.api;

public enum RSUserStatus 
{
  NEW,
  ACTIVE,
  BLOCKED,
  INACTIVE
}
