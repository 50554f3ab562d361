package de.welreren.rs.workspace.api;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLContext;
import de.welreren.rs.acl.api.RSACLContextBuilder;
import de.welreren.rs.acl.api.RSACLRuleType;
import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Access Control List des Workspace, definiert die Zugriffssteuerungen mittels Benutzer Gruppen und Regeln
 */
public class RSWorkspaceACL extends RSEntity
{
  private static final long serialVersionUID = 1;
  
  /**
   * Benutzer-Variable (Platzhalter)
   */
  public static final String USER = "user";
  
  /**
   * Liste von Benutzer-Variablen (Platzhalter)
   */
  public static final String USERS = "users";
  
  /**
   * Workspace-ID (Platzhalter)
   */
  public static final String WORKSPACE = "workspace";
  
  /**
   * Liste von Workspace-IDs (Platzhalter)
   */
  public static final String WORKSPACES = "workspaces";
  
  /**
   * Workspace Administrator
   */
  public static final String WORKSPACE_ADMIN = "workspace-admin";
  
  /**
   * Root-Verzeichnis des Workspace
   */
  private static final String ROOT_PATH = "/*";
    
  private String workspace;
  
  private Set<String> users;
  
  private List<RSWorkspaceUserGroup> userGroups;  
  
  private List<RSWorkspaceAccessRule> accessRules;
  
  private transient RSACLContext aclContext;
  
  /**
   * Registers every user group first. It then turns each access rule into one open, path,
   * grant-or-deny, rights and close sequence on the builder. Any type not matching GRANT's string
   * form ignoring case becomes DENY, including null or unknown values.
   */
  private RSACLContext compileACLContext ()
  {
    RSACLContextBuilder builder = new RSACLContextBuilder ();
    for (RSWorkspaceUserGroup next : getUserGroups ())
    {
      builder.createUserGroup (next.getName (), next.getDescription (), next.getUsers ());
    }
 
    for (RSWorkspaceAccessRule next : getAccessRules ())
    {
      builder.open ()
             .path (next.getPath ());

      RSACLRuleType type = RSACLRuleType.GRANT.toString ().equalsIgnoreCase (next.getType ()) ? RSACLRuleType.GRANT : RSACLRuleType.DENY;
      if (type == RSACLRuleType.GRANT)
      {
        builder.grant (next.getUsers ());        
      }
      else
      {
        builder.deny (next.getUsers ());                  
      }
      builder.rights (next.getActions ());      
      builder.close ();
    }
    return builder.getContext ();
  }
  
  /**
   * Adds a rule only if the user is not already admin, so repeated calls create no duplicates; the
   * new rule grants every ID from RSACLAction.getAllIDs on the root path to this one user.
   */
  private void grantWorkspaceAdmin (String aUser) throws RSException
  {
    if (!isWorkspaceAdmin (aUser))
    {
      addAccessRule (new RSWorkspaceAccessRule ()
                          .path (ROOT_PATH)
                          .type (RSACLRuleType.GRANT.toString ())
                          .addUser (aUser)
                          .actions (RSACLAction.getAllIDs ()));                           
    }
  }
  
  /**
   * Removes the user from every root-path, all-action GRANT rule that lists them, and drops any
   * such rule left with no users. Other rules, and other users in the same rule, are kept.
   * Iterator.remove is needed because both lists change while being iterated.
   */
  private void resetWorkspaceAdmin (String aUser) throws RSException 
  {
    Iterator<RSWorkspaceAccessRule> rulesIterator = getAccessRules ().iterator ();
    while (rulesIterator.hasNext ())
    {
      RSWorkspaceAccessRule rule = rulesIterator.next ();
      if (isGrantedAllForUser (rule, aUser))
      {
        Iterator<String> usersIterator = rule.getUsers ().iterator ();
        while (usersIterator.hasNext ())
        {
          String next = usersIterator.next ();
          if (aUser.equals (next))
          {
            usersIterator.remove ();
          }          
        }
       
        if (rule.getUsers ().isEmpty ())
        {
          rulesIterator.remove ();  
        }              
      }
    }
  }
  
  private boolean isRootPath (RSWorkspaceAccessRule aRule)
  {
    return ROOT_PATH.equalsIgnoreCase (aRule.getPath ());
  }
  
  private boolean isTypeGranted (RSWorkspaceAccessRule aRule)
  {
    return RSACLRuleType.GRANT.toString ().equalsIgnoreCase (aRule.getType ());
  }
  
  /**
   * True when the rule lists MATCH_ALL, or when its actions include every ID from getAllIDs; extra
   * actions do not matter. Example: if getAllIDs yields three IDs and the rule lists two of them,
   * one remains after removeAll and the result is false.
   */
  private boolean isContainedAllActions (RSWorkspaceAccessRule aRule)
  {
    List<String> actions = new ArrayList<String> ();
    for (String next : aRule.getActions ())
    {
      if (RSACLAction.MATCH_ALL.equals (next))
      {
        return true;
      }
      actions.add (next);
    }
      
    List<String> allActions = RSACLAction.getAllIDs ();
    allActions.removeAll (actions);
    
    return allActions.isEmpty ();
  }
  
  private boolean isContainedUser (RSWorkspaceAccessRule aRule, String aUser)
  {
    return aRule.getUsers ().contains (aUser);
  }
  
  private boolean isGrantedAllForUser (RSWorkspaceAccessRule aRule, String aUser)
  {
    if (isRootPath (aRule)
        && isTypeGranted (aRule)
        && isContainedAllActions (aRule)
        && isContainedUser (aRule, aUser))
    {
      return true;
    }
    return false;
  }
  
  /**
   * true grants and false revokes; each is a no-op when the admin state already matches.
   */
  public void setWorkspaceAdmin (String aUser, boolean aAdmin) throws RSException 
  {
    if (aAdmin)
    {
      grantWorkspaceAdmin (aUser);      
    }
    else
    {
      resetWorkspaceAdmin (aUser);      
    }
  }
  
  /**
   * Returns on the first qualifying GRANT rule; DENY rules are not consulted, so they do not
   * cancel admin status here.
   */
  public boolean isWorkspaceAdmin (String aUser)
  {
    for (RSWorkspaceAccessRule next : getAccessRules ())
    {
      if (isGrantedAllForUser (next, aUser))
      {
        return true;
      }      
    }      
    return false;
  }
  
  /**
   * Benutzergruppen
   */
  public List<RSWorkspaceUserGroup> getUserGroups ()
  {
    if (this.userGroups == null)
    {
      this.userGroups = new ArrayList<RSWorkspaceUserGroup> ();
    }
    return this.userGroups;
  }
  
  public void setUserGroups (List<RSWorkspaceUserGroup> aUserGroups)
  {
    this.userGroups = aUserGroups;
  }
  
  public RSWorkspaceACL addUserGroup (RSWorkspaceUserGroup aUserGroup)
  {
    getUserGroups ().add (aUserGroup);
    return this;
  }

  /**
   * Zugriffsregeln
   */
  public List<RSWorkspaceAccessRule> getAccessRules ()
  {
    if (this.accessRules == null)
    {
      this.accessRules = new ArrayList<RSWorkspaceAccessRule> ();
    }
    return this.accessRules;
  }
  
  public void setAccessRules (List<RSWorkspaceAccessRule> aAccessRules)
  {
    this.accessRules = aAccessRules;
  }
  
  public RSWorkspaceACL addAccessRule (RSWorkspaceAccessRule aAccessRule)
  {
    getAccessRules ().add (aAccessRule);
    return this;
  }  

  public String getWorkspace ()
  {
    return this.workspace;
  }
  
  public void setWorkspace (String aWorkspace)
  {
    this.workspace = aWorkspace;
  }
  
  /**
   * Ausschließliche Benutzer-Liste, die Zugriff auf den Workspace haben
   */
  public Set<String> getUsers ()
  {
    if (this.users == null)
    {
      this.users = new HashSet<String> ();
    }
    return this.users;
  }
  
  public void addUsers (Set<String> aUsers)
  {
    getUsers ().addAll (aUsers);
  }
  
  public void setUsers (Set<String> aUsers)
  {
    this.users = aUsers;
  }
   
  /**
   * @return den Context, der den Workspace zugeordnet ist
   */
  public RSACLContext getACLContext ()
  {
    if (this.aclContext == null)
    {
      this.aclContext = compileACLContext ();
    }
    return this.aclContext;
  }
  
  /**
   * Replaces the cache; passing null makes the next getACLContext recompile from the current
   * groups and rules.
   */
  public void setACLContext (RSACLContext aAclContext)
  {
    this.aclContext = aAclContext;
  }
}
