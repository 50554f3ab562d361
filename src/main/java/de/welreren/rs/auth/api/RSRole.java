/*
 * Defines the system's roles, each pairing an enum constant name such as ROLE_RS_USER with a short
 * role name such as USER and a RoleType of BASIC or MANAGER. Static helpers convert between three
 * forms, enum constant names, role names and RSRole values, either one at a time or list by list,
 * optionally requiring a given RoleType. The list conversions call the single-value ones in order
 * and stop at the first bad entry with an Exception, returning no partial list. The string-list
 * helpers build on these and on a private convert step that maps each RSRole to a String.
 */
package de.welreren.rs.auth.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Aufzählung der Rollen im RS
 */
public enum RSRole
{
  /**
   * Three constants are of type MANAGER; the other four, including ROLE_RS_MANAGER, are BASIC.
   * Role names are distinct, so a role-name lookup finds at most one match.
   */
  ROLE_RS_MANAGER_USER_WORKSPACE("USER+WORKSPACE-MANAGER", RoleType.MANAGER),
  ROLE_RS_MANAGER_BINARY("BINARY-MANAGER", RoleType.MANAGER),
  ROLE_RS_MANAGER_FONT("FONT-MANAGER", RoleType.MANAGER),
  ROLE_RS_USER("USER", RoleType.BASIC),
  ROLE_RS_PRODUCTION("PRODUCTION", RoleType.BASIC),
  ROLE_RS_ADMIN("ADMIN", RoleType.BASIC),
  ROLE_RS_MANAGER("MANAGER", RoleType.BASIC);
                  
  
  public enum RoleType
  {
    BASIC,
    MANAGER
  }

  private String roleName;
  private RoleType roleType;

  RSRole(String aRoleName, RoleType aRoleType)
  {
    roleName = aRoleName;
    roleType = aRoleType;
  }
  public String getRoleName()
  {
    return roleName;
  }
  public RoleType getRoleType()
  { 
    return roleType;
  }
  // ----------------------------------------------------------------------------
  // convert standard api
  // ----------------------------------------------------------------------------
  /**
   * wandelt den String des Roles auf das RSRole ENUM
   * @param aRole - String
   * @return ENUM
   * @throws Exception
   */
  public static RSRole valueOfRole(String aRole) throws Exception
  {
    try
    {
      // valueOf matches the constant name exactly, e.g. ROLE_RS_USER, not the role name USER; an
      // unknown or null string is reported as a checked Exception instead of the enum's runtime
      // error.
      return valueOf(aRole);
    }
    catch(Throwable t)
    {
      throw new Exception("invalid role[" + aRole + "]"); 
    }
  }
  /**
   * wandelt den String des Roles auf das RSRole ENUM und prüft zusätzlich, ob das Role dem gewünschten
   * RoleType entspricht (BASIC, MANAGER)
   * @param aRole - String
   * @param aRoleType - RoleType
   * @return ENUM
   * @throws Exception
   */
  public static RSRole valueOfRole(String aRole, RoleType aRoleType) throws Exception
  {
    try
    {
      RSRole role = valueOf(aRole);
      // The type-mismatch exception thrown here is itself caught by the catch below, so callers
      // see only the plain invalid role message in both cases.
      if (!role.getRoleType().equals(aRoleType))
        throw new Exception("invalid role[" + aRole + "] - not of type[" + aRoleType.toString() + "]");
      return role; 
    }
    catch(Throwable t)
    {
      throw new Exception("invalid role[" + aRole + "]"); 
    }
  }
  public static List<RSRole> valuesOfRoles(List<String> aRoles) throws Exception
  {
    List<RSRole> retVal = new ArrayList<>();
    
    Iterator<String> it = aRoles.iterator();
    while(it.hasNext())
    {
      String addRole = it.next();
      // Entries are converted in order and duplicates are kept; the first invalid one ends the
      // loop with the Exception.
      retVal.add(valueOfRole(addRole));
    }
    
    return retVal;
  }
  public static List<RSRole> valuesOfRoles(List<String> aRoles, RoleType aRoleType) throws Exception
  {
    List<RSRole> retVal = new ArrayList<>();
    
    Iterator<String> it = aRoles.iterator();
    while(it.hasNext())
    {
      String addRole = it.next();
      retVal.add(valueOfRole(addRole, aRoleType));
    }
    
    return retVal;
  }
  public static RSRole valueOfRoleName(String aRoleName) throws Exception
  {
    // Linear search over all constants by role name; a null or unknown name leaves retVal null and
    // leads to the Exception below.
    RSRole retVal = Arrays.stream(RSRole.values()).filter(e -> e.getRoleName().equals(aRoleName)).findFirst().orElse(null);
    
    if (retVal == null)
      throw new Exception("invalid rolename[" + aRoleName + "]"); 
    
    return retVal;
  }
  /**
   * wandelt den RoleName auf das RSRole ENUM und prüft zusätzlich, ob das Role dem gewünschten
   * RoleType entspricht (BASIC, MANAGER)
   * @param aRoleName - String
   * @return ENUM
   * @throws Exception
   */
  public static RSRole valueOfRoleName(String aRoleName, RoleType aRoleType) throws Exception
  {
    RSRole retVal = valueOfRoleName(aRoleName);
    // Unlike valueOfRole with a type, this mismatch message reaches the caller, since it is thrown
    // outside any catch.
    if (!retVal.getRoleType().equals(aRoleType))
      throw new Exception("invalid rolename[" + aRoleName + "] - not of type[" + aRoleType.toString() + "]"); 
    
    return retVal;
  }
  public static List<RSRole> valuesOfRoleNames(List<String> aRoleNames) throws Exception
  {
    List<RSRole> retVal = new ArrayList<>();
    
    Iterator<String> it = aRoleNames.iterator();
    while(it.hasNext())
    {
      String addRoleName = it.next();
      retVal.add(valueOfRoleName(addRoleName));
    }
    
    return retVal;
  }
  public static List<RSRole> valuesOfRoleNames(List<String> aRoleNames, RoleType aRoleType) throws Exception
  {
    List<RSRole> retVal = new ArrayList<>();
    
    Iterator<String> it = aRoleNames.iterator();
    while(it.hasNext())
    {
      String addRoleName = it.next();
      retVal.add(valueOfRoleName(addRoleName, aRoleType));
    }
    
    return retVal;
  }
  // ----------------------------------------------------------------------------
  // StringList oriented Rolehelper
  // ----------------------------------------------------------------------------
  public static List<String> fromRolesToRoleNames(List<String> aRoles) throws Exception
  {
    // Example: [ROLE_RS_USER, ROLE_RS_ADMIN] becomes [USER, ADMIN].
    return convert(valuesOfRoles(aRoles), t -> t.getRoleName());
  }
  public static List<String> fromRoleNamesToRoles(List<String> aRoleNames) throws Exception
  {
    // Example: [BINARY-MANAGER] becomes [ROLE_RS_MANAGER_BINARY]; toString of these constants is
    // their name.
    return convert(valuesOfRoleNames(aRoleNames), t -> t.toString());
  }
  /**
   * liefert alle Rollen als String-Liste (Enum-Namen)
   */
  public static List<String> allRolesAsStringList()
  {
    return convert(getAllRolesAsList(), t -> t.toString());
  }
  public static List<String> allRoleNames()
  {
    return convert(getAllRolesAsList(), t -> t.getRoleName());
  }
  public static List<String> allRoleNamesOfType(RoleType aRoleType)
  {
    // For MANAGER this yields USER+WORKSPACE-MANAGER, BINARY-MANAGER and FONT-MANAGER, in
    // declaration order.
    return convert(getAllRolesAsList(aRoleType), t -> t.getRoleName());
  }
  private static List<RSRole> getAllRolesAsList()
  {
    return Arrays.stream(RSRole.values()).collect(Collectors.toList());
  }
  private static List<RSRole> getAllRolesAsList(RoleType aRoleType)
  {
    return Arrays.stream(RSRole.values()).filter(e -> e.getRoleType().equals(aRoleType)).collect(Collectors.toList());
  }
  /**
   * konvertiert eine Liste von einem Datentyp auf einen anderen Datentyp unter Einsatz der lambda-Expression ...
   */
  private static List<String> convert(List<RSRole> aSource, Function<? super RSRole, ? extends String> aMapper)
  {
    // The order of aSource is kept in the result.
    List<String> retVal = aSource.stream().map(aMapper).collect(Collectors.toList());
    return retVal;
  }
}
