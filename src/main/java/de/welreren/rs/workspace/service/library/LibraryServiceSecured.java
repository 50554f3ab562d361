/*
 * Wraps another LibraryService and puts workspace ACL checks in front of its calls. Single-library
 * reads and all writes build an ACL path from a library with the path builder and call checkAccess
 * on the workspace ACL service. The call reaches the target only if checkAccess returns without
 * throwing. Lists are fetched from the target first and then filtered entry by entry with vote.
 * The three collaborators are only set through setters, so all must be injected before any service
 * method is called.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LibraryServiceSecured implements LibraryService 
{
  /**
   * The wrapped service that does the real work; reads go to it before the ACL check, while create
   * runs its check first.
   */
  private LibraryService target;
  private WorkspaceACLService workspaceACLService; 
  private ACLPathBuilder aclPathBuilder;

  public LibraryServiceSecured()
  { }
  
  /**
   * Resolves the ACL of a workspace and turns a missing one into an RSException with code
   * rs.workspace-acl.unknown and the workspace ID as message parameter, so filter never votes
   * against a null ACL.
   */
  private RSWorkspaceACL getWorkspaceACL( String aWorkspaceID ) throws RSException
  {
    RSWorkspaceACL res = this.workspaceACLService.getByWorkspace( aWorkspaceID );
    if( res == null )
    {
      RSException e = new RSException( "no workspace-acl for workspace[{{workspace}}]");
      e.code("rs.workspace-acl.unknown");
      e.add("workspace", aWorkspaceID);
      throw e;
    }
    return res;
  }

  private List<RSLibrary> filter( List<RSLibrary> aList ) throws RSException
  {
    List<RSLibrary> res = new ArrayList<RSLibrary>();
    // Null or empty input yields a new empty list with no ACL lookup, so an empty result never
    // raises the unknown-ACL error.
    if( aList == null || aList.isEmpty() ) return res;
    
    // The ACL and the current user are resolved once, from the first entry's workspace, and reused
    // for every entry; both callers pass lists from a query for a single workspace.
    String workspaceID = aList.get(0).getWorkspace();
    RSWorkspaceACL workspaceACL = this.getWorkspaceACL( workspaceID );
    RSACLUser user = this.workspaceACLService.getCurrentUser();
    RSACLAction action = RSACLAction.READ;
    
    for( RSLibrary next: aList )
    {
      RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( next ));
      RSACLVote vote = this.workspaceACLService.vote( workspaceACL, path, user, action );
        
      // Only an explicit GRANTED vote keeps an entry; any other vote, including null, drops it,
      // and input order is kept. E.g. three libraries voted GRANTED, DENIED, GRANTED give a
      // two-element list.
      if( RSACLVote.GRANTED.equals( vote )) res.add( next );
    }
    
    return res;
  }
  
  @Override
  public RSLibrary getByID( String aID ) throws RSException
  {
    RSLibrary lib = this.target.getByID( aID );
    // An unknown ID returns null before any ACL check is made.
    if( lib == null ) return null;
    
    //Check acl
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( lib ));
    // Checked against the stored library's workspace and path; if checkAccess throws, the library
    // is never returned to the caller.
    this.workspaceACLService.checkAccess( lib.getWorkspace(), path, RSACLAction.READ );
    
    return lib;
  }

  @Override
  public List<RSLibrary> getByWorkspace(String aWorkspace) throws RSException
  {
    return this.filter( this.target.getByWorkspace( aWorkspace ));
  }

  @Override
  public List<RSLibrary> getByWorkspaceAndPhases( String aWorkspace, Set<RSLifecyclePhase> aPhases ) throws RSException
  {
    return this.filter( this.target.getByWorkspaceAndPhases( aWorkspace, aPhases ));
  }

  @Override
  public RSLibrary create(RSLibrary aLibrary) throws RSException
  {
    // A null library is reported as access denied instead of being passed on, since no ACL path
    // can be built for it.
    if( aLibrary == null ) throw new RSAccessDeniedException( "access denied -> illegal null-library" );

    //Check acl
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( aLibrary ));
    this.workspaceACLService.checkAccess( aLibrary.getWorkspace(), path, RSACLAction.CREATE );
      
    return this.target.create( aLibrary );
  }
  
  @Override
  public RSLibrary update(RSLibrary aLibrary) throws RSException
  {
    if( aLibrary == null ) throw new RSAccessDeniedException( "access denied -> illegal null-library" );
    
    // The stored library, not the submitted one, supplies workspace and ACL path, so the check
    // runs against the workspace the library already belongs to.
    RSLibrary hLibrary = this.target.getByID( aLibrary.getID() );
    if( hLibrary == null )
    {
      RSAccessDeniedException e = new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" );
      e.code("rs.security.access-denied.unknown-library").add("library", aLibrary.getID());
      throw e;
    }

    //Check acl
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( hLibrary ));
    this.workspaceACLService.checkAccess( hLibrary.getWorkspace(), path, RSACLAction.UPDATE );

    return this.target.update(aLibrary);
  }

  /**
   * Delete is not supported
   */
  @Override
  public void delete(String aID) throws RSException
  {
    // Always throws, so no delete reaches the target through this wrapper.
    throw new RSException( "unsupported method call" );
  }

  /**
   * Switching the lifecycle phase requires delete permission on the library
   */
  @Override
  public RSLibrary switchToLifecyclePhase( String aLibraryID, RSLifecyclePhase aLifecyclePhase ) throws RSException
  {
    RSLibrary hLibrary = this.target.getByID( aLibraryID );
    // Existence is checked before the ACL, so an unknown ID fails as access denied without
    // reaching the target.
    if( hLibrary == null )
    {
      RSAccessDeniedException e = new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" );
      e.code("rs.security.access-denied.unknown-txform").add("library", aLibraryID);
      throw e;
    }
    
    //Check acl
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( hLibrary ));
    this.workspaceACLService.checkAccess( hLibrary.getWorkspace(), path, RSACLAction.DELETE );
    
    return this.target.switchToLifecyclePhase(aLibraryID, aLifecyclePhase);
  }

  @Override
  public void getExclusiveLock() throws RSException
  {
    // Always throws; no lock is requested from the target through this wrapper.
    throw new RSException( "unsupported method call" );
  }
  
  /**
   * @param aLibraryService the target to set
   */
  public void setTarget( LibraryService aLibraryService )
  {
    this.target = aLibraryService;
  }

  /**
   * @param aWorkspaceACLService the workspaceACLService to set
   */
  public void setWorkspaceACLService( WorkspaceACLService aWorkspaceACLService )
  {
    this.workspaceACLService = aWorkspaceACLService;
  }

  /**
   * @param aAclPathBuilder the aclPathBuilder to set
   */
  public void setAclPathBuilder( ACLPathBuilder aAclPathBuilder )
  {
    this.aclPathBuilder = aAclPathBuilder;
  }
}
