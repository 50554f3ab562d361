/*
 * Manages library revisions: creating, copying, editing, moving them through a status workflow and
 * a lifecycle-phase workflow, deleting them, and importing resources through a background job.
 * Each changing method first takes exclusive locks through the DAO and related services, loads the
 * stored revision, checks the allowed transition, runs the base class's lock calls, validates,
 * writes to the DAO and records a protocol entry. Logging and created/updated/deleted events are
 * deferred to a transaction synchronization, so they run only after a successful commit. The
 * accept helpers chain single-step status switches along the workflow's shortest path to ACCEPTED,
 * dispatched through a status-to-method map filled in the constructor.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSStatusChangeException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLifecyclePhaseChangeException;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.RSLockableService;
import de.welreren.rs.workspace.service.library.context.LibraryContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Every public method runs in a writable, serializable transaction that joins an existing one,
 * unless the method overrides this with its own read-only annotation. Each method converts other
 * throwables into RSException, so the rollbackFor rule covers them too.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class )
public class LibraryRevisionServiceImpl extends RSLockableService<RSRevision<RSLibraryContent>> implements LibraryRevisionService {

	/**
	 * Upper bound on version length, checked in validate; a 100-character version passes and a
	 * 101-character one is rejected.
	 */
	private final static int VERSION_MAX_LENGTH = 100;
	/**
	 * Upper bound on description length, checked in validate; a null description skips the check.
	 */
	private final static int DESCRIPTION_MAX_LENGTH = 8000;

	private LibraryService libraryService;
	private LibraryRevisionDAO libraryRevisionDAO;
	private SchemaRevisionService schemaRevisionService;
	private SystemService systemService;
	private ProductionBundleService productionBundleService;
	/**
	 * Status workflow, used to check single-step transitions and to compute the path to ACCEPTED.
	 */
	private RSWorkFlow<RSRevisionStatus> workFlow;
	/**
	 * Lifecycle-phase workflow; only direct transitions are checked against it, in
	 * switchToLifecyclePhase.
	 */
	private RSWorkFlow<RSLifecyclePhase> phaseWorkFlow;
	private RSValidator validator;
	private ProtocolWriter protocolWriter;
	private JobService jobService;

	/**
	 * Registers one single-step switch method per target status, so the accept helpers can walk a
	 * workflow path by looking up each next state. The map field is declared below, but its
	 * initializer runs before this constructor body, so the map already exists here.
	 */
	public LibraryRevisionServiceImpl() {
		super();
		statesToCalls.put( RSRevisionStatus.EDIT, (id) -> switchToEdit( id ) );
		statesToCalls.put( RSRevisionStatus.REJECTED, (id) -> switchToRejected( id ) );
		statesToCalls.put( RSRevisionStatus.TEST, (id) -> switchToTest( id ) );
		statesToCalls.put( RSRevisionStatus.ACCEPTED, (id) -> switchToAccepted( id ) );
		statesToCalls.put( RSRevisionStatus.DEPRECATED, (id) -> switchToDeprecated( id ) );
	}

	/**
	 * Maps a target status to the method that performs that one transition for a revision id. It
	 * is filled only in the constructor and read by createAndAccept, the updateAndAccept variants
	 * and quickAccept.
	 */
	private final Map<RSRevisionStatus, RSCallable<String, RSRevision<RSLibraryContent>>> statesToCalls = new HashMap<RSRevisionStatus, RSCallable<String, RSRevision<RSLibraryContent>>>();

	/**
	 * Hands the lockable base class the DAO it uses for its generic lock operations.
	 */
	@Override
	protected EntityDAO<RSRevision<RSLibraryContent>> getEntityDAO() {
		return libraryRevisionDAO;
	}

	/**
	 * Builds the audit record for a revision: scope LIBRARY-REVISION, object set to the revision
	 * id, and workspace taken from the parent library looked up by the revision's descriptor. It
	 * throws RSUnknownEntityException if that library cannot be found, which aborts the
	 * surrounding operation after its DAO write, so that transaction is rolled back.
	 */
	private RSProtocolRecord getProtocolRecord( final RSRevision<RSLibraryContent> aRevision, final String aAction, final String aMessage ) throws RSException {
		final RSProtocolRecord record = new RSProtocolRecord();
		record.setAction( aAction );
		record.setScope( "LIBRARY-REVISION" );
		record.setObject( aRevision.getID() );
		RSLibrary library = this.libraryService.getByID( aRevision.getDescriptor() );
		if( library == null )
			throw new RSUnknownEntityException( "library", aRevision.getDescriptor() );
		record.setWorkspace( library.getWorkspace() );
		record.setMessage( aMessage );
		return record;
	}
	/**
	 * Status-change record with action UPDATE and a message built from the enums' string forms,
	 * such as 'STATUS: EDIT -> TEST'.
	 */
	private RSProtocolRecord getProtocolRecord( final RSRevision<RSLibraryContent> aRevision, final RSRevisionStatus aFrom, final RSRevisionStatus aTo ) throws RSException {
		return getProtocolRecord( aRevision, "UPDATE", new StringBuilder( "STATUS: " ).append( aFrom ).append( " -> " ).append( aTo ).toString() );
	}
	/**
	 * Phase-change record with action PHASE-CHANGE and a message such as 'PHASE: ACTIVE ->
	 * INACTIVE'.
	 */
	private RSProtocolRecord getProtocolRecord( final RSRevision<RSLibraryContent> aRevision, final RSLifecyclePhase aFrom, final RSLifecyclePhase aTo ) throws RSException {
		return getProtocolRecord( aRevision, "PHASE-CHANGE", new StringBuilder( "PHASE: " ).append( aFrom ).append( " -> " ).append( aTo ).toString() );
	}
	/**
	 * Record with only an action (CREATE, UPDATE or DELETE) and a null message.
	 */
	private RSProtocolRecord getProtocolRecord( final RSRevision<RSLibraryContent> aRevision, final String aAction ) throws RSException {
		return getProtocolRecord( aRevision, aAction, null );
	}

	/**
	 * Creates a new revision from the caller's data but copies only descriptor, version,
	 * description, properties and content. The server always sets the id, status EDIT and phase
	 * ACTIVE, so any id, status or phase in the input is ignored. The returned object is the one
	 * built here, not a copy read back from the DAO.
	 */
	@Override
	public RSRevision<RSLibraryContent> create( final RSRevision<RSLibraryContent> aRevision ) throws RSException {
		try {

			if( aRevision == null )
				throw new RSException( "illegal null-library-revision" )
					.code( "rs.library-revision.invalid" )
					;

			/*
			 * accesses libraries (parent)
			 */
			libraryService.getExclusiveLock();

			/*
			 * validation of revision included needs locking (no external free access
			 * when using revision id)
			 */
			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> revision = new RSRevision<RSLibraryContent>();
			revision.init();
			revision.setID( systemService.getNextID() );                      // server generated id
			revision.setDescriptor( aRevision.getDescriptor() );              // descriptor is allowed to be set - must be library-id
			revision.setVersion( aRevision.getVersion() );                    // version is allowed to be set
			revision.setDescription( aRevision.getDescription() );            // description is allowed to be set
			revision.setStatus( RSRevisionStatus.EDIT );                      // locked to "EDIT" for real creation
			revision.setPhase( RSLifecyclePhase.ACTIVE );                     // locked to "ACTIVE" for real creation
			revision.setProperties( aRevision.getProperties() );
			revision.setContent( aRevision.getContent() );
			// Content is normalized by migrateLists after being set, so validation and storage see
			// the migrated form; the same step runs on every read and write path in this class.
			revision.setContent( RSLibraryContent.migrateLists( revision.getContent() ) );

			// Validation runs after the id is assigned and before the insert, so a duplicate
			// version or an inactive parent library stops the call before anything is stored.
			validateBeforeCreate( revision );

			libraryRevisionDAO.insert( revision );

			protocolWriter.write( getProtocolRecord( revision, "CREATE" ) );

			// Enables synchronization only on an actual transaction; if synchronization is not
			// active afterwards, no callback is registered and neither the log line nor the
			// created event is emitted.
			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int status ) {
						// Runs only after a successful commit, so on rollback listeners are never
						// told about a revision that was not stored.
						if ( (status == TransactionSynchronization.STATUS_COMMITTED ) ) {

							LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" ).append( revision ).append( "] created" ).toString() );

							LibraryRevisionServiceImpl.this.fireCreated( revision );

						}
					}
				});
			 }

			return revision;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Creates a revision and immediately drives it to ACCEPTED. The locks are taken in the same
	 * library-then-revision order that create uses, create then runs inside this call, and each
	 * further step is a single-step switch looked up in statesToCalls. Example: if the workflow's
	 * shortest path from EDIT is [EDIT, TEST, ACCEPTED], the loop calls switchToTest and then
	 * switchToAccepted, each reloading the revision by id.
	 */
	@Override
	public RSRevision<RSLibraryContent> createAndAccept( final RSRevision<RSLibraryContent> aRevision ) throws RSException {
		try {

			/*
			 * accesses libraries (parent)
			 */
			libraryService.getExclusiveLock();

			/*
			 * validation of revision included needs locking (no external free access
			 * when using revision id)
			 */
			libraryRevisionDAO.getExclusiveLock();

			RSRevision<RSLibraryContent> revision = create( aRevision );

			List<RSRevisionStatus> states;
			try {
				// The path includes the start state, so a usable path has at least two entries;
				// any failure or shorter path becomes an internal error, which the outer catch
				// wraps into RSException.
				states = workFlow.getShortestTransitionPath( revision.getStatus(), RSRevisionStatus.ACCEPTED );
				if( states == null || states.size() < 2 )
					throw new RuntimeException( "internal error : at least two states expected" ); // should never happen - because targetstate must be other then revision status
			}
			catch( Exception e ) { 
				throw new RuntimeException( new StringBuilder( "internal error : could not calculate transition from[" ).append( revision.getStatus().toString() ).append( "]" ).append( " to[" ).append( RSRevisionStatus.ACCEPTED.toString() ).append( "]" ).toString() );
			}

			// Index 0 is the current status and is skipped; each later entry names the next
			// target, and each returned revision supplies the id for the following step.
			for( int i=1; i<states.size(); i++) {
				revision = statesToCalls.get( states.get( i ) ).call( revision.getID() );
			}

			return revision;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Creates a new EDIT/ACTIVE revision of the same library from an existing one, with a new
	 * server id and the given version. Description, properties and content come from the source,
	 * and the source itself is not changed. Because validateBeforeCreate rejects a version already
	 * used for the library, passing the source's own version fails.
	 */
	@Override
	public RSRevision<RSLibraryContent> copy( final String aID, final String aVersion ) throws RSException {
		try {

			/*
			 * accesses libraries (parent)
			 */
			libraryService.getExclusiveLock();

			/*
			 * validation of revision included needs locking (no external free access
			 * when using revision id)
			 */
			libraryRevisionDAO.getExclusiveLock();

			/*
			 * load source revision
			 */
			final RSRevision<RSLibraryContent> loaded = libraryRevisionDAO.selectByID( aID );
			// An unknown source id fails here, before a new id is drawn from the system service.
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

			final RSRevision<RSLibraryContent> revision = new RSRevision<RSLibraryContent>();
			revision.init();
			revision.setID( systemService.getNextID() );                      // server generated id
			revision.setDescriptor( loaded.getDescriptor() );                 // descriptor taken from source - library-id
			revision.setVersion( aVersion );                                  // version is allowed to be set
			revision.setDescription( loaded.getDescription() );               // description taken from source
			revision.setStatus( RSRevisionStatus.EDIT );                      // locked to "EDIT" for real creation
			revision.setPhase( RSLifecyclePhase.ACTIVE );                     // locked to "ACTIVE" for real creation
			revision.setProperties( loaded.getProperties() );
			revision.setContent( loaded.getContent() );
			revision.setContent( RSLibraryContent.migrateLists( revision.getContent() ) );

			validateBeforeCreate( revision );

			libraryRevisionDAO.insert( revision );

			protocolWriter.write( getProtocolRecord( revision, "CREATE" ) );

			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int status ) {
						if ( (status == TransactionSynchronization.STATUS_COMMITTED ) ) {

							LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" )
									.append( revision )
									.append( "] created as copy of revision[" )
									.append( loaded )
									.append( "]" )
									.toString()
							);

							LibraryRevisionServiceImpl.this.fireCreated( revision );

						}
					}
				});
			 }

			return revision;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Moves a revision to another lifecycle phase if the phase workflow allows that direct step;
	 * reactivation also requires the parent library to be ACTIVE. Unlike the status switches,
	 * validation here skips the phase check of validateBeforeUpdate, so a revision that is
	 * becoming INACTIVE can still pass validation.
	 */
	@Override
	public RSRevision<RSLibraryContent> switchToLifecyclePhase( final String aID, final RSLifecyclePhase aPhase ) throws RSException {
		try {

			/*
			 * accesses libraries (parent)
			 */
			libraryService.getExclusiveLock();

			/*
			 * validation of revision included needs locking (no external free access
			 * when using revision id)
			 */
			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> loaded = libraryRevisionDAO.selectByID( aID );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

			final RSLifecyclePhase loadedPhase = loaded.getPhase();

			if( !this.phaseWorkFlow.existsDirectTransition( loadedPhase, aPhase ) )
				throw new RSLifecyclePhaseChangeException( "library-revision", loaded.getID(), loadedPhase, aPhase );

			// Only a switch to ACTIVE checks the parent; moving to any other allowed phase works
			// even when the library is inactive.
			if( RSLifecyclePhase.ACTIVE.equals( aPhase ) ) {
				final RSLibrary library = libraryService.getByID( loaded.getDescriptor() );
				if( library == null )
					throw new RSUnknownEntityException( "library", loaded.getDescriptor() );
				if( !RSLifecyclePhase.ACTIVE.equals( library.getPhase() ) ) {
					RSException e = new RSException( "library-revision[{{id}}] belongs to inactive library[{{library}}] -> can't switch lifecycle-phase to active" );
					e.code( "rs.library-revision.invalid-lifecyclephase-change.inactive-parent" );
					e.add( "id", loaded.getID() );
					e.add( "library", loaded.getDescriptor() );
					throw e;
				}
			}

			// The base-class lock calls run in a fixed order (trim, acquire, change, release all)
			// before validation and the DAO update; every status switch uses the same sequence.
			trimLocks( loaded );
			acquireLocks( loaded );

			loaded.setPhase( aPhase );
			loaded.touch();

			releaseAllLocks( loaded );

			// Validation runs after the phase is set, so the validator sees the new phase.
			validateBeforeLifecyclePhaseSwitch( loaded );

			this.libraryRevisionDAO.update( loaded );
			// The record holds the phase read before the change and the requested one, e.g.
			// 'PHASE: INACTIVE -> ACTIVE'.
			protocolWriter.write( getProtocolRecord( loaded, loadedPhase, aPhase ) );

			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int status ) {
						if ( (status == TransactionSynchronization.STATUS_COMMITTED ) ) {

							LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library-revision[" ).append( loaded ).append( "] lifecycle phase updated " ).append( loadedPhase ).append( " -> " ).append( aPhase ).toString() );

							LibraryRevisionServiceImpl.this.fireUpdated( loaded );

						}
					}
				});
			 }

			return loaded;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Shared tail of the update variants: it applies the caller's changes to the freshly loaded
	 * revision and stores it. Only revisions in status EDIT can be changed. Version, descriptor,
	 * status and phase stay as loaded, properties are merged, and description and content are
	 * replaced, so a null description in the update clears the stored one.
	 */
	private RSRevision<RSLibraryContent> updateLoaded( final RSRevision<RSLibraryContent> aLoaded, RSRevision<RSLibraryContent> aUpdate ) throws RSException {
		try {

			// Runs before the EDIT check. In update and updateAndAccept the update object was just
			// given the loaded revision's locks, while updateLocked and updateLockedAndAccept pass
			// on whatever locks the caller sent.
			protractLocks( aLoaded, aUpdate.getLocks() );

			if( !RSRevisionStatus.EDIT.equals( aLoaded.getStatus() ) ) {
				RSException e = new RSException( "can not update library-revision[{{rev}}] in status[{{status}}]" );
				e.code( "rs.library-revision.invalid-update-status" );
				e.add( "rev", aLoaded.toString() );
				e.add( "status", aLoaded.getStatus().toString() );
				throw e;
			}

			aLoaded.touch();

			/*
			 * do not simply replace all properties -> add new properties (overrides existing if names match)
			 */
			final RSProperties p = new RSProperties();
			// Example of the merge: stored properties {a=1, b=2} plus update properties {b=3} give
			// {a=1, b=3}.
			p.putAll( aUpdate.getProperties() );
			aLoaded.addProperties( p );

			aLoaded.setDescription( aUpdate.getDescription() );
			aLoaded.setContent( aUpdate.getContent() );
			aLoaded.setContent( RSLibraryContent.migrateLists( aLoaded.getContent() ) );

			// Locks are released before validation and the DAO update, matching the status
			// switches.
			releaseAllLocks( aLoaded );

			// Also rejects revisions whose phase is not ACTIVE and refreshes the
			// VALIDATION-MESSAGES property before storage.
			validateBeforeUpdate( aLoaded );

			libraryRevisionDAO.update( aLoaded );

			protocolWriter.write( getProtocolRecord( aLoaded, "UPDATE" ) );

			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int status ) {
						if ( (status == TransactionSynchronization.STATUS_COMMITTED ) ) {

							LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" ).append( aLoaded ).append( "] updated" ).toString() );

							LibraryRevisionServiceImpl.this.fireUpdated( aLoaded );

						}
					}
				});
			 }

			return aLoaded;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Full update for callers that did not take the lock themselves. It loads the stored revision,
	 * compares it with the caller's copy for concurrent modification, runs the lock calls and then
	 * hands off to updateLoaded.
	 */
	@Override
	public RSRevision<RSLibraryContent> update( final RSRevision<RSLibraryContent> aRevision ) throws RSException {
		try {

			if( aRevision == null )
				throw new RSException( "illegal null-library-revision" )
					.code( "rs.library-revision.invalid" )
					;

			/*
			 * validation of revision included needs locking (no external free access
			 * when using revision id)
			 */
			libraryRevisionDAO.getExclusiveLock();

			RSRevision<RSLibraryContent> loaded = libraryRevisionDAO.selectByID( aRevision.getID() );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aRevision.getID() );

			// If this comparison throws, no lock call has happened yet.
			checkConcurrentModification( loaded, aRevision );

			trimLocks( loaded );
			acquireLocks( loaded );
			// The caller's object gets the loaded revision's current locks, so protractLocks in
			// updateLoaded works with those and not with locks sent by the client.
			aRevision.setLocks( loaded.getLocks() );

			return updateLoaded( loaded, aRevision );

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Update that skips the concurrent-modification check and the trim/acquire lock steps. Only
	 * the DAO's exclusive lock is taken, and the locks the caller put in aRevision go straight to
	 * updateLoaded.
	 */
	@Override
	public RSRevision<RSLibraryContent> updateLocked( final RSRevision<RSLibraryContent> aRevision ) throws RSException {
		try {

			if( aRevision == null )
				throw new RSException( "illegal null-library-revision" )
					.code( "rs.library-revision.invalid" )
					;

			/*
			 * endpoint for discrete use only -> caller is responsible for correct locking
			 * -> only obtain lock for internal exclusive access to library-revision
			 */
			libraryRevisionDAO.getExclusiveLock();

			RSRevision<RSLibraryContent> loaded = libraryRevisionDAO.selectByID( aRevision.getID() );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aRevision.getID() );

			return updateLoaded( loaded, aRevision );

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Callback that does nothing, used by the overloads without a callback so they share one code
	 * path.
	 */
	private RSCallable<RSRevision<RSLibraryContent>, Void> getEmptyRSCallable() {
		return new RSCallable<RSRevision<RSLibraryContent>, Void>() {
			@Override
			public Void call( final RSRevision<RSLibraryContent> aA ) throws RSException { return null; }
		};
	}

	@Override
	public RSRevision<RSLibraryContent> updateAndAccept( final RSRevision<RSLibraryContent> aRevision ) throws RSException {
		return updateAndAccept( aRevision, getEmptyRSCallable() );
	}

	/**
	 * Updates a revision and then walks it to ACCEPTED. The callback gets the loaded revision
	 * before the concurrent-modification check and the update, so it can inspect or adjust it, or
	 * throw to abort. Because updateLoaded accepts only EDIT revisions, the path search always
	 * starts from EDIT, and a missing or too-short path becomes an RSException naming that status.
	 */
	@Override
	public RSRevision<RSLibraryContent> updateAndAccept( final RSRevision<RSLibraryContent> aRevision, final RSCallable<RSRevision<RSLibraryContent>, Void> aCallable ) throws RSException {
		try {

			/*
			 * validation of revision included needs locking (no external free access
			 * when using revision id)
			 */
			libraryRevisionDAO.getExclusiveLock();

			RSRevision<RSLibraryContent> loaded = libraryRevisionDAO.selectByID( aRevision.getID() );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aRevision.getID() );

            aCallable.call( loaded );

			checkConcurrentModification( loaded, aRevision );

			trimLocks( loaded );
			acquireLocks( loaded );
			aRevision.setLocks( loaded.getLocks() );

			RSRevision<RSLibraryContent> revision = updateLoaded( loaded, aRevision );

			List<RSRevisionStatus> states;
			try {
				states = workFlow.getShortestTransitionPath( revision.getStatus(), RSRevisionStatus.ACCEPTED );
				if( states == null || states.size() < 2 )
					throw new RuntimeException( "internal error : at least two states expected" ); // should never happen - because targetstate must be other then revision status
			}
			catch( Exception e ) { 
				throw new RSException( new StringBuilder( "not possible to set to accepted from actual state[" ).append( revision.getStatus().toString() ).append( "]" ).toString() );
			}

			for( int i=1; i<states.size(); i++) {
				revision = statesToCalls.get( states.get( i ) ).call( revision.getID() );
			}

			return revision;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	@Override
	public RSRevision<RSLibraryContent> updateLockedAndAccept( final RSRevision<RSLibraryContent> aRevision ) throws RSException {
		return updateLockedAndAccept( aRevision, getEmptyRSCallable() );
	}

	/**
	 * Same as updateAndAccept but, like updateLocked, without the concurrent-modification check
	 * and the trim/acquire lock steps; the caller's locks are passed on unchanged.
	 */
	@Override
	public RSRevision<RSLibraryContent> updateLockedAndAccept( final RSRevision<RSLibraryContent> aRevision, final RSCallable<RSRevision<RSLibraryContent>, Void> aCallable ) throws RSException {
		try {

			/*
			 * validation of revision included needs locking (no external free access
			 * when using revision id)
			 */
			libraryRevisionDAO.getExclusiveLock();

			RSRevision<RSLibraryContent> loaded = libraryRevisionDAO.selectByID( aRevision.getID() );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aRevision.getID() );

            aCallable.call( loaded );

			RSRevision<RSLibraryContent> revision = updateLoaded( loaded, aRevision );

			List<RSRevisionStatus> states;
			try {
				states = workFlow.getShortestTransitionPath( revision.getStatus(), RSRevisionStatus.ACCEPTED );
				if( states == null || states.size() < 2 )
					throw new RuntimeException( "internal error : at least two states expected" ); // should never happen - because targetstate must be other then revision status
			}
			catch( Exception e ) { 
				throw new RSException( new StringBuilder( "not possible to set to accepted from actual state[" ).append( revision.getStatus().toString() ).append( "]" ).toString() );
			}

			for( int i=1; i<states.size(); i++) {
				revision = statesToCalls.get( states.get( i ) ).call( revision.getID() );
			}

			return revision;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * The lock endpoints here only forward their arguments to the base class's lock handling.
	 */
	@Override
	public void protractLocks( final String aID, final List<String> aLocks ) throws RSException {
		doProtractLocks( aID, aLocks );
	}

	/**
	 * Read-only transaction, because checking locks writes nothing.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class )
	public void checkLocks( final String aID, final List<String> aLocks ) throws RSException {
		doCheckLocks( aID, aLocks );
	}

	@Override
	public RSRevision<RSLibraryContent> releaseLocks( final String aID, final List<String> aLocks ) throws RSException {
		return doReleaseLocks( aID, aLocks );
	}

	/**
	 * Prefixes the id to form the resource key used for locking, so id 42 becomes 'l-r:42'.
	 */
	@Override
	protected String buildResourceID( final String aID ) {
		return new StringBuilder( "l-r:" ).append( aID ).toString();
	}

	/**
	 * Entity name 'library-revision', the same name used in this class's error messages.
	 */
	@Override
	protected String getEntityTag() {
		return "library-revision";
	}

	@Override
	public List<String> getLocksOwners( final String aID ) throws RSException {
		return doGetLocksOwners( aID );
	}

	@Override
	public RSRevision<RSLibraryContent> quickAccept( final String aID ) throws RSException {

		return quickAccept( aID, getEmptyRSCallable() );

	}

	/**
	 * Accepts a stored revision without changing its data: from its current status, each step on
	 * the shortest path to ACCEPTED is executed by id. Unlike switchToAccepted, intermediate
	 * states are passed through, so a path [EDIT, TEST, ACCEPTED] performs two switches. The
	 * callback runs on the loaded copy before the path is computed and can abort the call by
	 * throwing.
	 */
	@Override
	public RSRevision<RSLibraryContent> quickAccept( final String aID, final RSCallable<RSRevision<RSLibraryContent>, Void> aCallable ) throws RSException {
		try {

			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> loaded = this.libraryRevisionDAO.selectByID( aID );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

            aCallable.call( loaded );

			List<RSRevisionStatus> states;
			try {
				states = workFlow.getShortestTransitionPath( loaded.getStatus(), RSRevisionStatus.ACCEPTED );
				if( states == null || states.size() < 2 )
					throw new RuntimeException( "internal error : at least two states expected" ); // should never happen - because targetstate must be other then revision status
			}
			catch( Exception e ) { 
				throw new RSException( new StringBuilder( "not possible to set to accepted from actual state[" ).append( loaded.getStatus().toString() ).append( "]" ).toString() );
			}

			// Starts as null, but the path check guarantees at least one loop pass, so the method
			// returns the result of the last switch.
			RSRevision<RSLibraryContent> revision = null;
			for( int i=1; i<states.size(); i++) {
				// Every step uses the original id, and each switch reloads the revision itself.
				revision = statesToCalls.get( states.get( i ) ).call( aID );
			}

			return revision;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Single-step status change to EDIT. It fails with RSStatusChangeException unless the workflow
	 * has a direct transition from the current status. The change is checked by
	 * validateBeforeUpdate, so only revisions in phase ACTIVE can change status. The other
	 * switchTo methods follow the same sequence with a different target.
	 */
	@Override
	public RSRevision<RSLibraryContent> switchToEdit( final String aID ) throws RSException {
		try {

			/*
			 * locking revision directly -> prevent concurrent modification of revision
			 */
			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> loaded = this.libraryRevisionDAO.selectByID( aID );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

			final RSRevisionStatus loadedStatus = loaded.getStatus();
			final RSRevisionStatus newStatus = RSRevisionStatus.EDIT;

			if( !this.workFlow.existsDirectTransition( loadedStatus, newStatus ) )
				throw new RSStatusChangeException( "library-revision", loaded.getID(), loadedStatus, newStatus );

			trimLocks( loaded );
			acquireLocks( loaded );

			loaded.touch();
			loaded.setStatus( newStatus );

			releaseAllLocks( loaded );

			// Validation runs on the revision with the new status already set.
			validateBeforeUpdate( loaded );

			libraryRevisionDAO.update( loaded );

			// Records the status read before the change and the new one, e.g. 'STATUS: TEST ->
			// EDIT' with action UPDATE.
			protocolWriter.write( getProtocolRecord( loaded, loadedStatus, newStatus ) );

			// As in create, logging and the updated event wait for a successful commit.
			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int aTXStatus ) {
						if ( (aTXStatus == TransactionSynchronization.STATUS_COMMITTED ) ) {

					          LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" ).append( loaded ).append( "] status updated " ).append( loadedStatus ).append( " -> " ).append( newStatus ).toString() );

							LibraryRevisionServiceImpl.this.fireUpdated( loaded );

						}
					}
				});
			 }

			return loaded;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Single-step change to TEST; same checks and steps as switchToEdit.
	 */
	@Override
	public RSRevision<RSLibraryContent> switchToTest( final String aID ) throws RSException {
		try {

			/*
			 * locking revision directly -> prevent concurrent modification of revision
			 */
			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> loaded = this.libraryRevisionDAO.selectByID( aID );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

			final RSRevisionStatus loadedStatus = loaded.getStatus();
			final RSRevisionStatus newStatus = RSRevisionStatus.TEST;

			if( !this.workFlow.existsDirectTransition( loadedStatus, newStatus ) )
				throw new RSStatusChangeException( "library-revision", loaded.getID(), loadedStatus, newStatus );

			trimLocks( loaded );
			acquireLocks( loaded );

			loaded.touch();
			loaded.setStatus( newStatus );

			releaseAllLocks( loaded );

			validateBeforeUpdate( loaded );

			libraryRevisionDAO.update( loaded );

			protocolWriter.write( getProtocolRecord( loaded, loadedStatus, newStatus ) );

			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int aTXStatus ) {
						if ( (aTXStatus == TransactionSynchronization.STATUS_COMMITTED ) ) {

					          LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" ).append( loaded ).append( "] status updated " ).append( loadedStatus ).append( " -> " ).append( newStatus ).toString() );

							LibraryRevisionServiceImpl.this.fireUpdated( loaded );

						}
					}
				});
			 }

			return loaded;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Single-step change to REJECTED; same checks and steps as switchToEdit.
	 */
	@Override
	public RSRevision<RSLibraryContent> switchToRejected( final String aID ) throws RSException {
		try {

			/*
			 * locking revision directly -> prevent concurrent modification of revision
			 */
			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> loaded = this.libraryRevisionDAO.selectByID( aID );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

			final RSRevisionStatus loadedStatus = loaded.getStatus();
			final RSRevisionStatus newStatus = RSRevisionStatus.REJECTED;

			if( !this.workFlow.existsDirectTransition( loadedStatus, newStatus ) )
				throw new RSStatusChangeException( "library-revision", loaded.getID(), loadedStatus, newStatus );

			trimLocks( loaded );
			acquireLocks( loaded );

			loaded.touch();
			loaded.setStatus( newStatus );

			releaseAllLocks( loaded );

			validateBeforeUpdate( loaded );

			libraryRevisionDAO.update( loaded );

			protocolWriter.write( getProtocolRecord( loaded, loadedStatus, newStatus ) );

			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int aTXStatus ) {
						if ( (aTXStatus == TransactionSynchronization.STATUS_COMMITTED ) ) {

					          LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" ).append( loaded ).append( "] status updated " ).append( loadedStatus ).append( " -> " ).append( newStatus ).toString() );

							LibraryRevisionServiceImpl.this.fireUpdated( loaded );

						}
					}
				});
			 }

			return loaded;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	@Override
	public RSRevision<RSLibraryContent> switchToAccepted( final String aID ) throws RSException {
		return switchToAccepted( aID, getEmptyRSCallable() );
	}

	/**
	 * Single-step change to ACCEPTED with a callback that sees the loaded revision before the
	 * transition check, so it can veto by throwing; otherwise identical to switchToEdit. The
	 * statesToCalls entry uses the one-argument form, which passes the no-op callback.
	 */
	@Override
	public RSRevision<RSLibraryContent> switchToAccepted( final String aID, final RSCallable<RSRevision<RSLibraryContent>, Void> aCallable ) throws RSException {
		try {

			/*
			 * locking revision directly -> prevent concurrent modification of revision
			 */
			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> loaded = this.libraryRevisionDAO.selectByID( aID );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

            aCallable.call( loaded );

			final RSRevisionStatus loadedStatus = loaded.getStatus();
			final RSRevisionStatus newStatus = RSRevisionStatus.ACCEPTED;

			if( !this.workFlow.existsDirectTransition( loadedStatus, newStatus ) )
				throw new RSStatusChangeException( "library-revision", loaded.getID(), loadedStatus, newStatus );

			trimLocks( loaded );
			acquireLocks( loaded );

			loaded.touch();
			loaded.setStatus( newStatus );

			releaseAllLocks( loaded );

			validateBeforeUpdate( loaded );

			libraryRevisionDAO.update( loaded );

			protocolWriter.write( getProtocolRecord( loaded, loadedStatus, newStatus ) );

			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int aTXStatus ) {
						if ( (aTXStatus == TransactionSynchronization.STATUS_COMMITTED ) ) {

					          LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" ).append( loaded ).append( "] status updated " ).append( loadedStatus ).append( " -> " ).append( newStatus ).toString() );

							LibraryRevisionServiceImpl.this.fireUpdated( loaded );

						}
					}
				});
			 }

			return loaded;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Single-step change to DEPRECATED; same checks and steps as switchToEdit, so a revision whose
	 * phase is not ACTIVE cannot be deprecated.
	 */
	@Override
	public RSRevision<RSLibraryContent> switchToDeprecated( final String aID ) throws RSException {
		try {

			/*
			 * locking revision directly -> prevent concurrent modification of revision
			 */
			libraryRevisionDAO.getExclusiveLock();

			final RSRevision<RSLibraryContent> loaded = this.libraryRevisionDAO.selectByID( aID );
			if( loaded == null )
				throw new RSUnknownEntityException( "library-revision", aID );

			final RSRevisionStatus loadedStatus = loaded.getStatus();
			final RSRevisionStatus newStatus = RSRevisionStatus.DEPRECATED;

			if( !this.workFlow.existsDirectTransition( loadedStatus, newStatus ) )
				throw new RSStatusChangeException( "library-revision", loaded.getID(), loadedStatus, newStatus );

			trimLocks( loaded );
			acquireLocks( loaded );

			loaded.touch();
			loaded.setStatus( newStatus );

			releaseAllLocks( loaded );

			validateBeforeUpdate( loaded );

			libraryRevisionDAO.update( loaded );

			protocolWriter.write( getProtocolRecord( loaded, loadedStatus, newStatus ) );

			this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
			if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					public void afterCompletion( int aTXStatus ) {
						if ( (aTXStatus == TransactionSynchronization.STATUS_COMMITTED ) ) {

					          LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library revision[" ).append( loaded ).append( "] status updated " ).append( loadedStatus ).append( " -> " ).append( newStatus ).toString() );

							LibraryRevisionServiceImpl.this.fireUpdated( loaded );

						}
					}
				});
			 }

			return loaded;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Override of the base class's lockability check. Local calls may always lock, while remote
	 * calls may lock only revisions in status EDIT, the same status updateLoaded requires.
	 */
	@Override
	protected void checkLockable( final RSRevision<RSLibraryContent> aRevision, final boolean aRemoteCall ) throws RSException {
		if( !aRemoteCall )
			return;
		if( !RSRevisionStatus.EDIT.equals( aRevision.getStatus() ) ) { // do not allow locking for non edit revisions
			RSException e = new RSException( "can not lock library-revision[{{rev}}] status[{{status}}]" );
			e.code( "rs.library-revision.unallowed-locking.status" );
			e.add( "rev", aRevision.getID() );
			e.add( "status", aRevision.getStatus().toString() );
			throw e;
		}
	}

	@Override
	public RSRevision<RSLibraryContent> lock( final String aID, final boolean aRemoteCall ) throws RSException {
		return doLock( aID, aRemoteCall );
	}

	/**
	 * A null revision is rejected here, before delegating to the base class.
	 */
	@Override
	public RSRevision<RSLibraryContent> relock( final RSRevision<RSLibraryContent> aRevision, final boolean aRemoteCall ) throws RSException {

		if( aRevision == null )
			throw new RSException( "illegal null-library-revision" )
				.code( "rs.library-revision.invalid" )
				;

		return doRelock( aRevision, aRemoteCall );
	}

	/**
	 * Read-only lookup that returns null for an unknown id. The returned revision has its content
	 * normalized by migrateLists and its locks set to null, so callers never get lock data from
	 * this path.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class )
	public RSRevision<RSLibraryContent> getByID( final String aID ) throws RSException {
		try  {

			final RSRevision<RSLibraryContent> revision = libraryRevisionDAO.selectByID( aID );
			if( revision != null ) {
				revision.setContent( RSLibraryContent.migrateLists( revision.getContent() ) );
				revision.setLocks( null );
			}

			return revision;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * All revisions of a library, in every phase.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class )
	public List<RSRevision<RSLibraryContent>> getByLibrary( final String aLibrary ) throws RSException {
		return getByLibraryAndPhases( aLibrary, RSLifecyclePhase.ALL_PHASES );
	}

	/**
	 * Revisions of a library limited to the given phases, each normalized and stripped of locks
	 * like getByID.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class )
	public List<RSRevision<RSLibraryContent>> getByLibraryAndPhases( final String aLibrary, final Set<RSLifecyclePhase> aPhases ) throws RSException {
		try {

			final List<RSRevision<RSLibraryContent>> revisions = libraryRevisionDAO.selectByDescriptorAndPhases( aLibrary, aPhases );
			for( RSRevision<RSLibraryContent> next : revisions ) {
				next.setContent( RSLibraryContent.migrateLists( next.getContent() ) );
				next.setLocks( null );
			}

			return revisions;

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Deletes a revision only if it is INACTIVE and no schema revision, and no production bundle
	 * in any phase, refers to it. An unknown id is a silent no-op: no error, no protocol record,
	 * no event. Locks on revisions, schema revisions and production bundles are all taken before
	 * any check.
	 */
	@Override
	public void delete( final String aID ) throws RSException {
		try  {

			/*
			 * operates directly on library-revision - so that this is locked exclusively
			 */
			libraryRevisionDAO.getExclusiveLock();

			schemaRevisionService.getExclusiveLock();

			productionBundleService.getExclusiveLock();

			final RSRevision<RSLibraryContent> libraryRevision = libraryRevisionDAO.selectByID( aID );
			if( libraryRevision != null ) {

				// An active revision has to be moved to INACTIVE through switchToLifecyclePhase
				// before it can be deleted.
				if( !RSLifecyclePhase.INACTIVE.equals( libraryRevision.getPhase() ) ) {
					RSException e = new RSException( "library-revision[{{id}}] is in phase[{{phase}}] -> can't delete it" );
					e.code( "rs.library-revision.illegal-delete.invalid-phase" );
					e.add( "id", aID );
					e.add( "phase", libraryRevision.getPhase().toString() );
					throw e;
				}

				if( !schemaRevisionService.getByReferencesToLibraryRevision( libraryRevision.getID() ).isEmpty() ) {
					RSActiveReferenceException e = new RSActiveReferenceException( "library-revision[{{id}}] is referenced by at least one schema-revision -> can't delete it" );
					e.code( "rs.library-revision.illegal-delete.existing-reference" );
					e.add( "id", aID );
					throw e;
				}

				// Production bundles count in every phase, including inactive ones.
				if( !productionBundleService.getByLibraryRevisionAndPhases( libraryRevision.getID(), RSLifecyclePhase.ALL_PHASES ).isEmpty() ) {
					RSActiveReferenceException e = new RSActiveReferenceException( "library-revision[{{id}}] is referenced by at least one production-bundle -> can't delete it" );
					e.code( "rs.library-revision.illegal-delete.existing-production-bundle-reference" );
					e.add( "id", aID );
					throw e;
				}

				libraryRevisionDAO.delete( aID );

				// The record is built from the revision loaded before deletion, so the parent
				// library must still exist for it to be written.
				protocolWriter.write( getProtocolRecord( libraryRevision, "DELETE" ) );

				this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
				if ( TransactionSynchronizationManager.isSynchronizationActive() ) {
					TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
						public void afterCompletion( int status ) {

							if ( (status == TransactionSynchronization.STATUS_COMMITTED ) ) {

								LibraryRevisionServiceImpl.this.log.info( new StringBuilder( "library-revision[" ).append( libraryRevision ).append( "] deleted" ).toString() );

								LibraryRevisionServiceImpl.this.fireDeleted( libraryRevision );

							}

						}
					});
				 }

			}

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Opens an independent, writable, serializable transaction that suspends the caller's one, so
	 * each job call in importResources commits on its own.
	 */
	private TransactionStatus startNewTransaction() {
		final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior( TransactionDefinition.PROPAGATION_REQUIRES_NEW );
		def.setIsolationLevel( TransactionDefinition.ISOLATION_SERIALIZABLE );
		def.setReadOnly( false );
		return txManager.getTransaction( def );
	}

	/**
	 * Imports resources by scheduling a job and blocking until it ends. Scheduling and each status
	 * poll run in their own new transaction and are committed at once, so the scheduled job is
	 * committed while the caller's transaction is still open. Polling happens once per second with
	 * no time limit. The job must end with its TERMINATED property equal to OK, and then its
	 * IMPORTED-RESOURCES property is returned.
	 */
	@Override
	public List<RSResource<? extends RSResourceContent>> importResources( final String aDataLocator ) throws RSException {
		try {

			/*
			 * JOB ENABLED !!!
			 * aDataLocator is identifier of STORAGE-ITEM -> to be put into job properties
			 */

			RSJob job = new RSJob();
			job.setRealm( "IMPORT-RESOURCES" );

			final RSProperties jobProperties = new RSProperties();
			jobProperties.setProperty( "STORAGE-ITEM", aDataLocator );
			job.setProperties( jobProperties );

			TransactionStatus status = startNewTransaction();
			try {
				job = jobService.schedule( job );
				txManager.commit( status );
			}
			catch( Throwable t ) {
				// Rolls back only this inner transaction before rethrowing; the outer catch wraps
				// failures that are not RSException.
				txManager.rollback( status );
				throw t;
			}

			// A job that never reaches TERMINATED keeps this loop running; a null from getByID
			// ends it and is reported below.
			while( job != null && !RSJobStatus.TERMINATED.equals( job.getStatus() ) ) {
				// One-second pause between polls; an InterruptedException ends the wait and is
				// wrapped into RSException.
				Thread.sleep( 1000 );
				status = startNewTransaction();
				try {
					job = jobService.getByID( job.getID() );
					txManager.commit( status );
				}
				catch( Throwable t ) {
					txManager.rollback( status );
					throw t;
				}
			}

			if( job == null )
				throw new RSException( new StringBuilder( "can not import resources from data[" ).append( aDataLocator ).append( "]" ).toString() );

			// Any value other than OK, including a missing one, fails the import; the message
			// includes the flag and the job's ERROR property.
			final String resultFlag = job.getProperties().getProperty( "TERMINATED" );
			if( !"OK".equals( resultFlag ) )
				throw new RSException( new StringBuilder( "can not import resources from data[" ).append( aDataLocator ).append( "]" ).append( " -> " ).append( resultFlag ).append( " | " ).append( job.getProperty( "ERROR" ) ).toString() );

			// Unchecked cast: the list is returned as stored in the job properties, without
			// checking element types.
			return (List) job.getProperties().get( "IMPORTED-RESOURCES" );

		}
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Creation rules: the version must not be in use for the library in any phase, and the parent
	 * library must exist and be ACTIVE; then the common checks in validate run. A match in an
	 * active phase and a match in any other phase get different error codes.
	 */
	@Override
	protected void validateBeforeCreate( final RSRevision<RSLibraryContent> aRevision ) throws Exception {

		if( aRevision == null )
			throw new RSException( "illegal null-library-revision" )
				.code( "rs.library-revision.invalid" )
				;

		// Lookup by version and descriptor; for example, creating version 1.0 for a library that
		// already has an INACTIVE 1.0 fails with the '.deleted' code.
		final RSRevision<RSLibraryContent> existing = libraryRevisionDAO.selectByVersionAndDescriptor( aRevision.getVersion(), aRevision.getDescriptor() );
		if( existing != null ) {
			if( RSLifecyclePhase.ACTIVE.equals( existing.getPhase() ) ) {
				RSException e = new RSException( "version[{{version}}] already exists for library[{{library}}]" );
				e.code( "rs.library-revision.invalid.double-version" );
				e.add( "version", aRevision.getVersion() );
				e.add( "library", aRevision.getDescriptor() );
				throw e;
			}
			else {
				RSException e = new RSException( "action not possible - revision with similar version[{{version}}] for library[{{library}}] is marked for delete" );
				e.code( "rs.library-revision.invalid.double-version.deleted" );
				e.add( "version", aRevision.getVersion() );
				e.add( "library", aRevision.getDescriptor() );
				throw e;
			}
		}

		final RSLibrary library = libraryService.getByID( aRevision.getDescriptor() );
		if( library == null )
			throw new RSUnknownEntityException( "library", aRevision.getDescriptor() );
		if( !RSLifecyclePhase.ACTIVE.equals( library.getPhase() ) ) {
			RSException e = new RSException( "library-revision would belong to inactive library[{{library}}] -> can't create it" );
			e.code( "rs.library-revision.invalid-creation.inactive-parent" );
			e.add( "library", aRevision.getDescriptor() );
			throw e;
		}

		// The context carries the parent library to the validator; validate adds the revision
		// itself.
		final LibraryContext context = new LibraryContext();
		context.setLibrary( library );

		validate( aRevision, context );

 	}

	/**
	 * Update rules: the parent library must exist, but unlike creation its phase is not checked,
	 * while the revision itself must be ACTIVE. Used by updateLoaded and every status switch.
	 */
	@Override
	protected void validateBeforeUpdate( final RSRevision<RSLibraryContent> aRevision ) throws Exception {

		if( aRevision == null )
			throw new RSException( "illegal null-library-revision" )
				.code( "rs.library-revision.invalid" )
				;

		final RSLibrary library = libraryService.getByID( aRevision.getDescriptor() );
		if( library == null )
			throw new RSUnknownEntityException( "library", aRevision.getDescriptor() );

		if( !RSLifecyclePhase.ACTIVE.equals( aRevision.getPhase() ) ) {
			RSException e = new RSException( "library-revision[{{id}}] not editable in non-active phase" );
			e.code( "rs.library-revision.illegal-non-active-phase-edit" );
			e.add( "id", aRevision.getID() );
			throw e;
		}

		final LibraryContext context = new LibraryContext();
		context.setLibrary( library );

		validate( aRevision, context );

 	}

	/**
	 * Validation for phase switches: it only checks that the parent library exists and then runs
	 * the common rules, so a revision in any phase, INACTIVE included, can pass.
	 */
	private void validateBeforeLifecyclePhaseSwitch( final RSRevision<RSLibraryContent> aRevision ) throws Exception {

		if( aRevision == null )
			throw new RSException( "illegal null-library-revision" )
				.code( "rs.library-revision.invalid" )
				;

		final RSLibrary library = libraryService.getByID( aRevision.getDescriptor() );
		if( library == null )
			throw new RSUnknownEntityException( "library", aRevision.getDescriptor() );

		final LibraryContext context = new LibraryContext();
		context.setLibrary( library );

		validate( aRevision, context );

 	}

	/**
	 * Common checks in a fixed order: length limits and a non-null status first, then the
	 * configured validator on the context, then the validator's messages are stored in the
	 * revision's properties under VALIDATION-MESSAGES, and finally the whitespace checks on
	 * version and description.
	 */
	private void validate( final RSRevision<RSLibraryContent> aRevision, final LibraryContext aContext ) throws Exception {

		// A null version passes this check; only strings longer than 100 characters fail.
		if( aRevision.getVersion() != null && aRevision.getVersion().length() > VERSION_MAX_LENGTH ) {
			throw new RSException( "library-revision version[{{version}}] too long -> max[{{length}}]" )
				.code( "rs.library-revision.invalid.too-long-version" )
				.add( "version", aRevision.getVersion() )
				.add( "length", String.valueOf( VERSION_MAX_LENGTH ) )
				;
		}
		// A null description passes; the limit is 8000 characters.
		if( aRevision.getDescription() != null && aRevision.getDescription().length() > DESCRIPTION_MAX_LENGTH ) {
			throw new RSException( "library-revision description[{{description}}] too long -> max[{{length}}]" )
				.code( "rs.library-revision.invalid.too-long-description" )
				.add( "description", new StringBuilder( aRevision.getDescription().substring( 0, VERSION_MAX_LENGTH ) ).append( "..." ).toString() )
				.add( "length", String.valueOf( DESCRIPTION_MAX_LENGTH ) )
				;
		}
		if( aRevision.getStatus() == null )
			throw new RSException( "no status" )
				.code( "rs.library-revision.invalid.empty-status" )
				;

		// The revision goes into the context only now, after the length and status checks have
		// passed.
		aContext.setLibraryRevision( aRevision );

		this.validator.validate( aContext );

		final RSProperties properties = new RSProperties();
		// Replaces any earlier VALIDATION-MESSAGES entry, following the override-on-same-name rule
		// noted in updateLoaded.
		properties.put( "VALIDATION-MESSAGES", aContext.getMessages() );
		aRevision.addProperties( properties );

		ValidationUtil.validateNoWhitespaceCharacters( aRevision.getVersion() );
		ValidationUtil.validateNoWhitespaceCharacters( aRevision.getDescription() );

 	}

	/**
	 * Takes the DAO's exclusive lock for callers outside this class and wraps failures that are
	 * not RSException.
	 */
	@Override
	public void getExclusiveLock() throws RSException {
		try { libraryRevisionDAO.getExclusiveLock(); }
		catch( RSException e ) { throw e; }
		catch( Throwable t ) { throw new RSException( t.getMessage(), t ); }
	}

	/**
	 * Setter injection of the collaborators; none of the methods here checks them for null, so
	 * each must be set before use.
	 */
	public void setLibraryService( final LibraryService aLibraryService ) { libraryService = aLibraryService; }
	public void setLibraryRevisionDAO( final LibraryRevisionDAO aLibraryRevisionDAO ) { libraryRevisionDAO = aLibraryRevisionDAO; }
	public void setSchemaRevisionService( final SchemaRevisionService aSchemaRevisionService ) { schemaRevisionService = aSchemaRevisionService; }
	public void setProductionBundleService( final ProductionBundleService aProductionBundleService ) { productionBundleService = aProductionBundleService; }
	public void setSystemService( final SystemService aSystemService ) { systemService = aSystemService; }
	public void setWorkFlow( final RSWorkFlow<RSRevisionStatus> aWorkFlow ) { workFlow = aWorkFlow; }
	public void setValidator( final RSValidator aValidator ) { validator = aValidator; }
	public void setProtocolWriter( final ProtocolWriter aProtocolWriter ) { protocolWriter = aProtocolWriter; }
	public void setJobService( final JobService aJobService ) { jobService = aJobService; }
	public void setPhaseWorkFlow( final RSWorkFlow<RSLifecyclePhase> aPhaseWorkFlow ) { phaseWorkFlow = aPhaseWorkFlow; }

}
