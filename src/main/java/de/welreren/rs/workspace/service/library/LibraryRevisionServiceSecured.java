/*
 * Wraps another LibraryRevisionService (target) and checks workspace ACL permissions before
 * delegating to it. Single-revision calls load the stored revision from target, resolve its
 * library through libraryService, build an ACL path with aclPathBuilder, and let
 * workspaceACLService.checkAccess reject the call for the library's workspace. List reads are
 * filtered per revision by READ votes. Acceptance is checked through a callback passed to target,
 * which walks the workflow's shortest status path from the revision's current status and demands
 * ACL actions for each step. All five collaborators come in through setters and must be set before
 * any call.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.ActionResult;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LibraryRevisionServiceSecured implements LibraryRevisionService {

  /**
   * Delegate that does the real work; it is also where revisions are loaded from for the checks.
   */
  private LibraryRevisionService   target;
  private LibraryService           libraryService;
  private WorkspaceACLService      workspaceACLService;
  private ACLPathBuilder           aclPathBuilder;
  /**
   * Workflow graph used to find the shortest status path for a transition.
   */
  private RSWorkFlow<RSRevisionStatus> workFlow;
    
  /**
   * Walks consecutive status pairs of a path and collects the ACL actions each step needs; the
   * first entry is the starting status and adds nothing. Example [EDIT, TEST, ACCEPTED]: TEST adds
   * UPDATE, then ACCEPTED after TEST adds TEST, giving all-required {UPDATE, TEST}. [EDIT,
   * ACCEPTED] instead gives {PRODUCTION}. REJECTED adds TEST and UPDATE as alternatives, where one
   * of them suffices. A null path or one with fewer than two states throws.
   */
  private ActionResult getRequiredActions( List<RSRevisionStatus> aStates ) {
    
    ActionResult result = new ActionResult();
    
    if ( aStates != null && aStates.size() >= 2) {
      
      RSRevisionStatus previous = aStates.get( 0 );
      for( int i = 1; i < aStates.size(); i++ ) {
        RSRevisionStatus actual = aStates.get( i );
        switch( actual ) {
          case EDIT:
            result.addToAllRequired( RSACLAction.UPDATE );
            break;
          case TEST:
            result.addToAllRequired( RSACLAction.UPDATE );
            break;
          case ACCEPTED:
            // Accepting straight out of TEST needs the TEST right; accepting from any other status
            // needs PRODUCTION.
            result.addToAllRequired( RSRevisionStatus.TEST.equals( previous ) ? RSACLAction.TEST : RSACLAction.PRODUCTION );
            break;
          case REJECTED:
            result.addToOneRequired( RSACLAction.TEST );
            result.addToOneRequired( RSACLAction.UPDATE );
            break;
          case DEPRECATED:
            result.addToAllRequired( RSACLAction.PRODUCTION );
            break;
          default:
            // Any status without a rule aborts the whole check with an unchecked exception.
            throw new RuntimeException( new StringBuilder( "unknown status[" ).append( actual ).append( "]" ).toString() );
        }
        previous = actual;
      }
      return result;
    }
    else {
      throw new RuntimeException( "internal error : at least two states expected" );
    }
    
  }

  /**
   * Only the first element's descriptor is used, so each list is treated as belonging to one
   * library; a null or empty list gives null.
   */
  private RSLibrary getLibrary( List<RSRevision<RSLibraryContent>> aList ) throws RSException {
    if (aList != null && !aList.isEmpty() ) {
      String libraryID = aList.get(0).getDescriptor();
      return this.libraryService.getByID( libraryID );
    }
    return null;
  }
  
  /**
   * Fails with error code rs.workspace-acl.unknown when the library's workspace has no ACL, so
   * later votes always have an ACL to work on.
   */
  private RSWorkspaceACL getWorkspaceACL( RSLibrary aLibrary ) throws RSException {
    RSWorkspaceACL acl = this.workspaceACLService.getByWorkspace( aLibrary.getWorkspace() );
    if (acl == null) {
      RSException e = new RSException( "no workspace-acl for workspace[{{workspace}}]" );
      e.code( "rs.workspace-acl.unknown" );
      e.add( "workspace" , aLibrary.getWorkspace() );
      throw e;
    }
    return acl;
  }
  
  /**
   * Keeps, in input order, only the revisions for which the current user gets a GRANTED READ vote;
   * any other vote drops the revision silently. A null or empty input, or a library that
   * libraryService cannot find, yields an empty list.
   */
  private List<RSRevision<RSLibraryContent>> filter( List<RSRevision<RSLibraryContent>> aList ) throws RSException {
    
    List<RSRevision<RSLibraryContent>> list = new ArrayList<RSRevision<RSLibraryContent>>();
    
    RSLibrary library = this.getLibrary( aList );
    if( library == null ) {
      return list;
    }
    
    RSWorkspaceACL workspaceACL = this.getWorkspaceACL( library );
    
    // User and ACL are fetched once and reused for every revision in the list.
    RSACLUser user = this.workspaceACLService.getCurrentUser();
    RSACLAction action = RSACLAction.READ;
    
    for( RSRevision<RSLibraryContent> next : aList ) {
      RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( next, library ));
      RSACLVote vote = this.workspaceACLService.vote( workspaceACL, path, user, action );
      if ( RSACLVote.GRANTED.equals( vote ) ) {
        list.add( next );
      }
    }
    
    return list;
    
  }

  @Override
  public RSRevision<RSLibraryContent> copy( String aID, String aVersion ) throws RSException {

    // Unknown ids are reported as access denied rather than as missing data.
    RSRevision<RSLibraryContent> libraryRevision = this.target.getByID( aID );
    if ( libraryRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> unknown library-revision[{{id}}]" )
                                          .code("rs.security.access-denied.unknown-library-revision")
                                          .add( "id", aID ));
    }
    RSLibrary library = this.libraryService.getByID( libraryRevision.getDescriptor() );
    if ( library == null ) {
      throw( new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" )
                                          .code("rs.security.access-denied.unknown-library")
                                          .add( "library", libraryRevision.getDescriptor() ));
    }
    // The requested version is set on the loaded revision before the path is built, so the CREATE
    // check runs against the path of the new version.
    libraryRevision.setVersion( aVersion );
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( libraryRevision, library ));
    this.workspaceACLService.checkAccess( library.getWorkspace(), path, RSACLAction.CREATE );
    
    // target.copy receives only the id and version, not the revision object loaded above.
    return this.target.copy( aID, aVersion );
    
  }

  @Override
  public RSRevision<RSLibraryContent> create( RSRevision<RSLibraryContent> aRevision ) throws RSException {
    
    // A null revision is rejected as access denied instead of failing later on getDescriptor.
    if ( aRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> illegal null-library-revision" ) );
    }
    
    RSLibrary library = this.libraryService.getByID( aRevision.getDescriptor() );
    if ( library == null ) {
      throw( new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" )
                                          .code("rs.security.access-denied.unknown-library")
                                          .add( "library", aRevision.getDescriptor() ));
    }
    
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( aRevision, library ));
    this.workspaceACLService.checkAccess( library.getWorkspace(), path, RSACLAction.CREATE );
    
    return this.target.create( aRevision );
    
  }

  /**
   * Every all-required action must pass, since checkAccess throws on denial. The one-required
   * actions are all tried and the last failure is remembered; it is rethrown only if none passed.
   * Example EDIT to REJECTED for a user holding UPDATE only: TEST fails, UPDATE passes, so access
   * is granted. Workflow errors are rethrown as a RuntimeException without the original cause.
   */
  private void checkAccessRequiredActionsForTransition( RSRevisionStatus aFrom, 
                                                        RSRevisionStatus aTo, String aWorkspace, 
                                                        RSACLPath aPath) throws RSException {
    
    List<RSRevisionStatus> states;
    try {
      states = this.workFlow.getShortestTransitionPath( aFrom, aTo );
    }
    catch( Exception e ) {
      throw new RuntimeException( new StringBuilder( "internal error : could not calculate transition from[" )
                                     .append( aFrom.toString() ).append( "] to[" ).append( aTo.toString() ).append( "]").toString() );
    }
    ActionResult requiredActions = this.getRequiredActions( states );
    for( RSACLAction next : requiredActions.getAllRequired() ) {
      this.workspaceACLService.checkAccess( aWorkspace, aPath, next );
    }
    boolean granted = false;
    RSException ex = null;
    for( RSACLAction next : requiredActions.getOneRequired() ) {
      try {
        this.workspaceACLService.checkAccess( aWorkspace, aPath, next );
        granted = true;
      }
      catch( RSException e ) {
        ex = e;
      }
    }
    // ex stays null when there are no alternatives, so an empty one-required set passes.
    if ( !granted && ex != null ) {
      throw ex;
    }
    
  }

  @Override
  public RSRevision<RSLibraryContent> createAndAccept( RSRevision<RSLibraryContent> aRevision ) throws RSException {
    
    if ( aRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> illegal null-library-revision" ) );
    }
    
    RSLibrary library = this.libraryService.getByID( aRevision.getDescriptor() );
    if ( library == null ) {
      throw( new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" )
                                          .code("rs.security.access-denied.unknown-library")
                                          .add( "library", aRevision.getDescriptor() ));
    }
    
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( aRevision, library ));
    // CREATE is checked first, then the rights for the direct EDIT-to-ACCEPTED transition, before
    // anything is persisted.
    this.workspaceACLService.checkAccess( library.getWorkspace(), path, RSACLAction.CREATE );

    this.checkAccessRequiredActionsForTransition( RSRevisionStatus.EDIT, RSRevisionStatus.ACCEPTED, library.getWorkspace(), path );
    
    return this.target.createAndAccept( aRevision );
    
  }

  @Override
  public void delete( String aID ) throws RSException {
    // Deletion is not offered through this wrapper.
    throw new RSException( "unsupported method call" );
  }

  @Override
  public RSRevision<RSLibraryContent> getByID( String aID ) throws RSException {
    
    // Unlike the private checkAccess, an unknown id returns null here instead of throwing; a known
    // revision whose library is missing still throws.
    RSRevision<RSLibraryContent> libraryRevision = this.target.getByID( aID );
    if ( libraryRevision == null ) {
      return null;
    }
    RSLibrary library = this.libraryService.getByID( libraryRevision.getDescriptor() );
    if ( library == null ) {
      throw( new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" )
                                          .code("rs.security.access-denied.unknown-library")
                                          .add( "library",libraryRevision.getDescriptor() ));
    }
    
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( libraryRevision, library ));
    this.workspaceACLService.checkAccess( library.getWorkspace(), path, RSACLAction.READ );
    
    return libraryRevision;
                    
  }

  @Override
  public List<RSRevision<RSLibraryContent>> getByLibrary( String aLibrary ) throws RSException {
    return this.filter( this.target.getByLibrary( aLibrary ) );
  }

  @Override
  public List<RSRevision<RSLibraryContent>> getByLibraryAndPhases( String aLibrary, Set<RSLifecyclePhase> aPhases ) throws RSException {
    return this.filter( this.target.getByLibraryAndPhases( aLibrary, aPhases ) );
  }

  /**
   * Builds the path from the stored revision loaded by id, not from any object the caller passes,
   * and throws access denied if the revision or its library is unknown.
   */
  private void checkAccess( String aID, RSACLAction aAction ) throws RSException {
    
    RSRevision<RSLibraryContent> loaded = this.target.getByID( aID );
    if ( loaded == null ) {
      throw( new RSAccessDeniedException( "access denied -> unknown library-revision[{{id}}]" )
                                          .code("rs.security.access-denied.unknown-library-revision")
                                          .add( "id", aID ));
    }
    RSLibrary library = this.libraryService.getByID( loaded.getDescriptor() );
    if ( library == null ) {
      throw( new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" )
                                          .code("rs.security.access-denied.unknown-library")
                                          .add( "library",loaded.getDescriptor() ));
    }
    
    RSACLPath path = new RSACLPath().path( this.aclPathBuilder.getPath( loaded, library ));
    this.workspaceACLService.checkAccess( library.getWorkspace(), path, aAction );
    
  }
  
  @Override
  public RSRevision<RSLibraryContent> update( RSRevision<RSLibraryContent> aRevision ) throws RSException {
    if ( aRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> illegal null-library-revision" ) );
    }
    // Only the id of the passed revision is used for the check; the permission is judged on the
    // stored state.
    this.checkAccess( aRevision.getID(), RSACLAction.UPDATE );
    return this.target.update( aRevision );
  }  

  @Override
  public RSRevision<RSLibraryContent> updateAndAccept( RSRevision<RSLibraryContent> aRevision ) throws RSException {
    if ( aRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> illegal null-library-revision" ) );
    }
    this.checkAccess( aRevision.getID(), RSACLAction.UPDATE );
    // UPDATE is checked now; acceptance rights go to target as a callback it can invoke with the
    // revision.
    return this.target.updateAndAccept( aRevision, this.isAccessGranted( RSRevisionStatus.ACCEPTED ) );
  }
  
  @Override
  public RSRevision<RSLibraryContent> updateAndAccept( RSRevision<RSLibraryContent> aRevision, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable) throws RSException {
    // Overloads that take a caller-supplied callback are refused, so only the callback built by
    // isAccessGranted reaches target.
    throw new RSException( "unsupported method call" );
  }  

  @Override
  public RSRevision<RSLibraryContent> updateLocked( RSRevision<RSLibraryContent> aRevision ) throws RSException {
    if ( aRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> illegal null-library-revision" ) );
    }
    this.checkAccess( aRevision.getID(), RSACLAction.UPDATE );
    return this.target.updateLocked( aRevision );
  }
  
  @Override
  public RSRevision<RSLibraryContent> updateLockedAndAccept( RSRevision<RSLibraryContent> aRevision ) throws RSException {
    if ( aRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> illegal null-library-revision" ) );
    }
    this.checkAccess( aRevision.getID(), RSACLAction.UPDATE );
    return this.target.updateLockedAndAccept( aRevision, this.isAccessGranted( RSRevisionStatus.ACCEPTED ) );
  }
  
  @Override
  public RSRevision<RSLibraryContent> updateLockedAndAccept( RSRevision<RSLibraryContent> aRevision, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable) throws RSException {
    throw new RSException( "unsupported method call" );
  }  

  @Override
  public List<String> getLocksOwners( String aID ) throws RSException {
    this.checkAccess( aID, RSACLAction.UPDATE );
    return this.target.getLocksOwners( aID );
  }
  
  @Override
  public RSRevision<RSLibraryContent> switchToEdit( String aID ) throws RSException {
    this.checkAccess( aID, RSACLAction.UPDATE );
    return this.target.switchToEdit( aID );
  }

  @Override
  public RSRevision<RSLibraryContent> switchToTest( String aID ) throws RSException {
    this.checkAccess( aID, RSACLAction.UPDATE );
    return this.target.switchToTest( aID );
  }

  @Override
  public RSRevision<RSLibraryContent> switchToRejected( String aID ) throws RSException {
    // Either UPDATE or, failing that, TEST is enough, matching the alternatives for REJECTED; only
    // a failure of the second check propagates.
    try {
      this.checkAccess( aID, RSACLAction.UPDATE );
    }
    catch( RSException e ) {
      this.checkAccess( aID, RSACLAction.TEST );
    }
    return this.target.switchToRejected( aID );
  }

  /**
   * Builds the callback that target invokes with a revision. It rejects null, resolves the
   * revision's library, and checks every action needed to go from the revision's current status to
   * aTargetStatus. It returns null when all checks pass.
   */
  private RSCallable<RSRevision<RSLibraryContent>, Void> isAccessGranted( 
                                                           final RSRevisionStatus aTargetStatus) {
    return new RSCallable<RSRevision<RSLibraryContent>, Void>() {
      @Override
      public Void call( RSRevision<RSLibraryContent> aRevision ) throws RSException {
        if (aRevision == null) {
          throw( new RSAccessDeniedException( "access denied -> unknown library-revision[{{id}}]" )
                                              .code("rs.security.access-denied.unknown-library-revision" ));
        }
        RSLibrary library = LibraryRevisionServiceSecured.this.libraryService.getByID( aRevision.getDescriptor() );
        if ( library == null ) {
          throw( new RSAccessDeniedException( "access denied -> unknown library[{{library}}]" )
                                              .code("rs.security.access-denied.unknown-library")
                                              .add( "library",aRevision.getDescriptor() ));
        }
        RSACLPath path = new RSACLPath().path( LibraryRevisionServiceSecured.this.aclPathBuilder.getPath( aRevision, library ));
        LibraryRevisionServiceSecured.this.checkAccessRequiredActionsForTransition( aRevision.getStatus(), 
                                                                aTargetStatus, 
                                                                library.getWorkspace(), path );
        return null;
      }
    };
  }
  
  @Override
  public RSRevision<RSLibraryContent> switchToAccepted( String aID ) throws RSException {
    // No check is made up front; all permission checks happen inside the callback handed to
    // target.
    return this.target.switchToAccepted( aID, this.isAccessGranted( RSRevisionStatus.ACCEPTED ) );
  }

  @Override
  public RSRevision<RSLibraryContent> switchToAccepted( String aID, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable) throws RSException {
    throw new RSException( "unsupported method call" );
  }

  @Override
  public RSRevision<RSLibraryContent> switchToDeprecated( String aID ) throws RSException {
    // PRODUCTION is required, the same right the transition rules demand for DEPRECATED.
    this.checkAccess( aID, RSACLAction.PRODUCTION );
    return this.target.switchToDeprecated( aID );
  }

  @Override
  public RSRevision<RSLibraryContent> quickAccept( String aID ) throws RSException {
    return this.target.quickAccept( aID, this.isAccessGranted( RSRevisionStatus.ACCEPTED ) );
  }
  
  @Override
  public RSRevision<RSLibraryContent> quickAccept( String aID, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable) throws RSException {
    throw new RSException( "unsupported method call" );
  }
  
  @Override
  public RSRevision<RSLibraryContent> lock( String aID, boolean aRemoteCall ) throws RSException {
    this.checkAccess( aID, RSACLAction.UPDATE );
    return this.target.lock( aID, aRemoteCall );
  }
  
  @Override
  public RSRevision<RSLibraryContent> relock( RSRevision<RSLibraryContent> aRevision, boolean aRemoteCall ) throws RSException {
    if ( aRevision == null ) {
      throw( new RSAccessDeniedException( "access denied -> illegal null-library-revision" ) );
    }
    this.checkAccess( aRevision.getID(), RSACLAction.UPDATE );
    return this.target.relock( aRevision, aRemoteCall );
  }
  
  @Override
  public void protractLocks( String aID, List<String> aLocks ) throws RSException {
    this.checkAccess( aID, RSACLAction.UPDATE );
    this.target.protractLocks( aID, aLocks );
  }

  @Override
  public void checkLocks( String aID, List<String> aLocks ) throws RSException {
    this.checkAccess( aID, RSACLAction.UPDATE );
    this.target.checkLocks( aID, aLocks );
  }

  @Override
  public RSRevision<RSLibraryContent> releaseLocks( String aID, List<String> aLocks ) throws RSException {
    this.checkAccess( aID, RSACLAction.UPDATE );
    return this.target.releaseLocks( aID, aLocks );
  }

  @Override
  public List<RSResource<? extends RSResourceContent>> importResources( String aDataLocator ) throws RSException {
    // Passed straight through without any ACL check.
    return this.target.importResources( aDataLocator );
  }

  @Override
  public RSRevision<RSLibraryContent> switchToLifecyclePhase( String aID, RSLifecyclePhase aPhase ) throws RSException {
    // Switching the lifecycle phase requires the DELETE right on the revision.
    this.checkAccess( aID, RSACLAction.DELETE );
    return this.target.switchToLifecyclePhase( aID, aPhase );
  }

  @Override
  public void getExclusiveLock() throws RSException {
    throw new RSException( "unsupported method call" );
  }

  /**
   * Required collaborator; calls fail if it is left unset.
   */
  public void setTarget( LibraryRevisionService aTarget ) {
    this.target = aTarget;
  }
  
  public void setWorkspaceACLService( WorkspaceACLService aWorkspaceACLService ) {
    this.workspaceACLService = aWorkspaceACLService;
  }
  
  public void setLibraryService( LibraryService aLibraryService ) {
    this.libraryService = aLibraryService;
  }

  public void setAclPathBuilder( ACLPathBuilder aAclPathBuilder ) {
    this.aclPathBuilder = aAclPathBuilder;
  }
  
  public void setWorkFlow( RSWorkFlow<RSRevisionStatus> aWorkFlow ) {
    this.workFlow = aWorkFlow;
  }
  
}
