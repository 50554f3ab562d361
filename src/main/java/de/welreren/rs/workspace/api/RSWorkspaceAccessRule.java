/*
 * Serializable bean describing one access rule: a path, a type string that RSWorkspaceACL reads as
 * GRANT or DENY, and lists of users and action IDs. Fluent methods return the rule itself for
 * chaining. The list getters create empty lists on first read, so addUser and addAction work on a
 * fresh rule.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ressource-Regel, definiert die Verzeichnis- und Verarbeitungsrechte auf Enitaeten fuer Benutzer
 */
public class RSWorkspaceAccessRule implements Serializable 
{
  private static final long serialVersionUID = 1;

  private String path;

  /**
   * Expected to hold an RSACLRuleType string form; RSWorkspaceACL compares it ignoring case and
   * treats anything other than GRANT as DENY.
   */
  private String type;
  
  private List<String> users;

  private List<String> actions;

  public String getPath ()
  {
    return this.path;
  }
  
  public void setPath (String aPath)
  {
    this.path = aPath;
  }
  
  public RSWorkspaceAccessRule path (String aPath)
  {
    setPath (aPath);
    return this;
  }
  
  /**
   * @return den Regel-Typ (Erlaubnis bzw. Sperre), siehe {@link RSACLRuleType}
   */
  public String getType ()
  {
    return this.type;
  }
  
  public void setType (String aType)
  {
    this.type = aType;
  }
  
  public RSWorkspaceAccessRule type (String aType)
  {
    setType (aType);
    return this;
  }  
  
  public List<String> getUsers ()
  {
    if (this.users == null)
    {
      this.users = new ArrayList<String> ();
    }
    return this.users;
  }
  
  public void setUsers (List<String> aUsers)
  {
    this.users = aUsers;
  }
  
  public RSWorkspaceAccessRule addUser (String aUser)
  {
    getUsers ().add (aUser);
    return this;
  }    
  
  public List<String> getActions ()
  {
    if (this.actions == null)
    {
      this.actions = new ArrayList<String> ();
    }
    return this.actions;
  }
  
  public void setActions (List<String> aActions)
  {
    this.actions = aActions;
  }
  
  /**
   * Stores the given list itself, so later changes to the caller's list also change this rule.
   */
  public RSWorkspaceAccessRule actions (List<String> aActions)
  {
    setActions (aActions);
    return this;
  }    
  
  public RSWorkspaceAccessRule addAction (String aAction)
  {
    getActions ().add (aAction);
    return this;
  }  
}
