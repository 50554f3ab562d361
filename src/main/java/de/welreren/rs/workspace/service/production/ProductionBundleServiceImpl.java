/*
 * Stores production bundles, each built from one active schema revision and its txform and library
 * revisions, and moves them through a status workflow, a lifecycle phase and an optional
 * production schedule. PRODUCTION bundles live in productiveDAO and the other listed statuses in
 * activeDAO; daoMap, filled by start(), picks the store and updateBundleDAO moves a record between
 * them. A status change locks, loads the bundle from activeDAO then productiveDAO, checks
 * workFlow, adds a history record for the current user, persists, writes a protocol record and,
 * with synchronization active, fires its event only after commit. All setters must run before
 * start().
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.core.api.RSEntityCreatedComparator;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSHistoryRecord;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSStatusChangeException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLifecyclePhaseChangeException;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.production.RSApplyProductionException;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Every public method runs in a SERIALIZABLE transaction that joins any caller transaction.
 * rollbackFor adds RSException to the exceptions that roll back, which covers the domain errors
 * thrown here and also the Throwables the catch blocks wrap into RSException. The read methods
 * repeat the annotation with readOnly=true.
 */
@Transactional(
      readOnly=false, 
      propagation=Propagation.REQUIRED ,
      isolation=Isolation.SERIALIZABLE,
      rollbackFor={RSException.class}
      )
public class ProductionBundleServiceImpl extends RSService<RSProductionBundle> implements ProductionBundleService 
{
   
   // Action used in protocol records for status changes, for scheduler changes and for update(),
   // and in the history entry that update() writes.
   private static final String UPDATE_ACTION = "UPDATE";
   // Action for the first history entry and for the protocol record of create().
   private static final String CREATE_ACTION = "CREATE";
   
   private SystemService                  systemService;
   private UserService                    userService;
   private SchemaService                  schemaService;
   private SchemaRevisionService          schemaRevisionService;
   private TXFormService                  txformService;
   private TXFormRevisionService          txformRevisionService;
   private LibraryService                 libraryService;
   private LibraryRevisionService         libraryRevisionService;
   // Holds bundles in every status except PRODUCTION. It is also the only store searched by the
   // work-state and test-state lookups and by getTestBySchema().
   private ProductionBundleDAO            activeDAO;
   // Holds bundles in PRODUCTION status; getProductiveBySchema() reads only this store.
   private ProductionBundleDAO            productiveDAO;
   // Null until start() runs, so every method that stores or deletes through it needs start() to
   // have been called.
   private Map<RSProductionBundleStatus, ProductionBundleDAO> daoMap; // maps each status to the DAO that stores it
   // Decides which status transitions are direct and classes statuses as work, test or final;
   // create() and all the switch methods depend on these answers.
   private ProductionBundleWorkFlow       workFlow;
   // Governs lifecycle-phase transitions and is used only by switchToLifecyclePhase().
   private RSWorkFlow<RSLifecyclePhase>   phaseWorkFlow;
   // Shared transaction manager; create(), switchToLifecyclePhase() and delete() change its
   // synchronization mode.
   private AbstractPlatformTransactionManager txManager;
   // Receives one protocol record per change, written while the transaction is still open and
   // before any event fires.
   private ProtocolWriter protocolWriter;
   // This service and productionBundleLinkService are consulted by delete(), which refuses to
   // remove a bundle that either still reports as linked.
   private DocxworldLinkService           docxworldLinkService;
   private ProductionBundleLinkService    productionBundleLinkService;
   
   @Override
   public void start() throws Exception
   {
      // Binds each status to its store. PRODUCTION is the only status routed to productiveDAO, so
      // only a change into or out of PRODUCTION moves a record between stores. The DAO fields are
      // read here once, so they must be injected first.
      daoMap = new HashMap<RSProductionBundleStatus, ProductionBundleDAO>();
      daoMap.put(RSProductionBundleStatus.NEW       , activeDAO);
      daoMap.put(RSProductionBundleStatus.SCHEDULED , activeDAO);
      daoMap.put(RSProductionBundleStatus.GENERATING, activeDAO);
      daoMap.put(RSProductionBundleStatus.GENERATED , activeDAO);
      daoMap.put(RSProductionBundleStatus.TEST      , activeDAO);
      daoMap.put(RSProductionBundleStatus.ACCEPTED  , activeDAO);
      daoMap.put(RSProductionBundleStatus.DEPRECATED, activeDAO);
      daoMap.put(RSProductionBundleStatus.REJECTED  , activeDAO);
      daoMap.put(RSProductionBundleStatus.ERROR     , activeDAO);
      daoMap.put(RSProductionBundleStatus.PRODUCTION, productiveDAO);
      // daoMap is complete before the base service's start logic runs.
      super.start();
   }
   
   // Builds the protocol record used by every writer: scope PRODUCTION, the bundle ID as object
   // and the workspace of the bundle's schema. A schema that cannot be found throws
   // RSUnknownEntityException, which fails the change that asked for the record and rolls it back.
   private RSProtocolRecord getProtocolRecord(RSProductionBundle aBundle, String aAction, String aMessage) throws RSException
   {
      RSProtocolRecord result =new RSProtocolRecord();
      result.setAction(aAction);
      result.setScope("PRODUCTION");
      result.setObject(aBundle.getID());
      RSSchema schema = schemaService.getByID(aBundle.getSchema());
      if (schema==null) throw new RSUnknownEntityException("schema",aBundle.getSchema());
      result.setWorkspace(schema.getWorkspace());
      result.setMessage(aMessage);
      return result;
   }
   
   // Status-change form under action UPDATE; for a move from GENERATED to TEST the message is
   // "STATUS: " followed by both statuses joined by " -> ".
   private RSProtocolRecord getProtocolRecord(RSProductionBundle aBundle, RSProductionBundleStatus aFrom, RSProductionBundleStatus aTo) throws RSException
   {
      return getProtocolRecord(aBundle,UPDATE_ACTION,"STATUS: "+aFrom+" -> "+aTo);
   }
   
   // Lifecycle form with its own PHASE-CHANGE action; only switchToLifecyclePhase() uses it.
   private RSProtocolRecord getProtocolRecord(RSProductionBundle aBundle, RSLifecyclePhase aFrom, RSLifecyclePhase aTo) throws RSException
   {
      return getProtocolRecord(aBundle,"PHASE-CHANGE","PHASE: "+aFrom+" -> "+aTo);
   }
   
   // Record without a message, used for CREATE, plain UPDATE and DELETE.
   private RSProtocolRecord getProtocolRecord(RSProductionBundle aBundle, String aAction) throws RSException
   {
      return getProtocolRecord(aBundle, aAction, null);
   }
   
   // Returns the first bundle of the schema revision that workFlow counts as being in a work
   // status, or null if there is none. The order is whatever selectBySchemaRevision returns. Only
   // activeDAO is searched, and IDs for which selectByID yields null are skipped.
   private RSProductionBundle getWithWorkStateBySchemaRevision(String aSchemaRevision) throws Exception
   {
      List<String> idList = activeDAO.selectBySchemaRevision(aSchemaRevision);
      for (String id:idList)
      {
         RSProductionBundle b = activeDAO.selectByID(id);
         if ((b!=null)&&(workFlow.isWorkStatus(b.getStatus())))
         {
            return b;
         }
      }
      return null;
   }
   
   // Same scan as the work-state lookup but matching test statuses, and likewise limited to
   // activeDAO.
   private RSProductionBundle getWithTestStateBySchemaRevision(String aSchemaRevision) throws Exception
   {
      List<String> idList = activeDAO.selectBySchemaRevision(aSchemaRevision);
      for (String id:idList)
      {
         RSProductionBundle b = activeDAO.selectByID(id);
         if ((b!=null)&&(workFlow.isTestStatus(b.getStatus())))
         {
            return b;
         }
      }
      return null;
   }
   
   // Same scan for final statuses but over both stores, activeDAO first, so a bundle that was
   // moved into productiveDAO is still found.
   private RSProductionBundle getWithFinalStateBySchemaRevision(String aSchemaRevision) throws Exception
   {
      List<String> idList = activeDAO.selectBySchemaRevision(aSchemaRevision);
      for (String id:idList)
      {
         RSProductionBundle b = activeDAO.selectByID(id);
         if ((b!=null)&&(workFlow.isFinalStatus(b.getStatus())))
         {
            return b;
         }
      }
      idList = productiveDAO.selectBySchemaRevision(aSchemaRevision);
      for (String id:idList)
      {
         RSProductionBundle b = productiveDAO.selectByID(id);
         if ((b!=null)&&(workFlow.isFinalStatus(b.getStatus())))
         {
            return b;
         }
      }
      return null;
   }
   
   //---[CREATE/DELETE/READ/UPDATE]----------------------------------
   @Override
   public RSProductionBundle create(final String aSchemaRevision, String aMessage) throws RSException
   {
     // Creates a NEW, ACTIVE bundle for a schema revision. It first checks that the revision, its
     // schema, its txform revision, its txform and each referenced library revision and library
     // exist and are ACTIVE. It also checks that no other bundle of the same revision is in a
     // work, test or final status. The first failed check throws, and nothing is stored.
     try
     {
       // Locks are taken in this order: txform revisions, library revisions, schemas, schema
       // revisions, then both bundle stores. switchToRejectedByProduction, switchToAccepted,
       // applyProductiveScheduler, setProductive and switchToLifecyclePhase use the same order.
       // Changing it in one place could leave two of these calls waiting on each other.
       txformRevisionService.getExclusiveLock();
       libraryRevisionService.getExclusiveLock();
       schemaService.getExclusiveLock();
       schemaRevisionService.getExclusiveLock();
       getExclusiveLock();
       
       // === handle schema-revision ===
       
       RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(aSchemaRevision);
       // Each check below rejects an entity that cannot be found with RSUnknownEntityException,
       // and a non-ACTIVE one with a coded RSException whose code names the level that failed.
       if (schemaRevision==null) throw new RSUnknownEntityException("schema-revision",aSchemaRevision);
       if (!RSLifecyclePhase.ACTIVE.equals(schemaRevision.getPhase()))
       {
          RSException e = new RSException("production-bundle has inactive schema-revision[{{schema-revision}}] -> can't create it");
          e.code("rs.production-bundle.invalid-creation.inactive-schema-revision");
          e.add("schema-revision",aSchemaRevision);
          throw e;
       }
       
       // === handle schema ===
       final RSSchema schema = schemaService.getByID(schemaRevision.getDescriptor());
       if (schema==null) throw new RSUnknownEntityException("schema",schemaRevision.getDescriptor());
       if (!RSLifecyclePhase.ACTIVE.equals(schema.getPhase()))
       {
          RSException e = new RSException("production-bundle has inactive schema[{{schema}}] -> can't create it");
          e.code("rs.production-bundle.invalid-creation.inactive-schema");
          e.add("schema",schemaRevision.getDescriptor());
          throw e;
       }
       
       // === handle txform-revision ===
          RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(schemaRevision.getContent().getTxformRevision());
       // The caller does not name the txform revision; it is the one given in the schema
       // revision's content.
       if (txformRevision==null) throw new RSUnknownEntityException("txform-revision",schemaRevision.getContent().getTxformRevision());
       if (!RSLifecyclePhase.ACTIVE.equals(txformRevision.getPhase()))
       {
          RSException e = new RSException("production-bundle has inactive txform-revision[{{txform-revision}}] -> can't create it");
          e.code("rs.production-bundle.invalid-creation.inactive-txform-revision");
          e.add("txform-revision",txformRevision.getID());
          throw e;
       }
       
       // === handle txform ===
       final RSTXForm txform = txformService.getByID(txformRevision.getDescriptor());
       if (txform==null) throw new RSUnknownEntityException("txform",txformRevision.getDescriptor());
       if (!RSLifecyclePhase.ACTIVE.equals(txform.getPhase()))
       {
          RSException e = new RSException("production-bundle has inactive txform[{{txform}}] -> can't create it");
          e.code("rs.production-bundle.invalid-creation.inactive-txform");
          e.add("txform",txformRevision.getDescriptor());
          throw e;
       }
       
       // === handle library-revisions ===
       RSLibrary library;
       RSRevision<RSLibraryContent> libraryRevision;
       // librarySet removes duplicate libraries while libraryRevisions keeps every entry in input
       // order. For revisions r1 and r2 of library A and r3 of library B, the bundle gets
       // libraries [A, B] and libraryRevisions [r1, r2, r3].
       Set<String> librarySet = new HashSet<String>();
       List<String> libraryRevisions = new ArrayList<String>();
       List<String> libraries = new ArrayList<String>();
       // An empty revision list leaves both lists empty; any inactive or unknown entry aborts the
       // whole creation.
       for (String libraryRevisionID:schemaRevision.getContent().getLibraryRevisions())
       {
          libraryRevision = libraryRevisionService.getByID(libraryRevisionID);
          if (libraryRevision==null) throw new RSUnknownEntityException("library-revision",libraryRevisionID);
          if (!RSLifecyclePhase.ACTIVE.equals(libraryRevision.getPhase()))
          {
             RSException e = new RSException("production-bundle has inactive library-revision[{{library-revision}}] -> can't create it");
             e.code("rs.production-bundle.invalid-creation.inactive-library-revision");
             e.add("library-revision",libraryRevision.getID());
             throw e;
          }
          library = libraryService.getByID(libraryRevision.getDescriptor());
          if (library==null) throw new RSUnknownEntityException("library",libraryRevision.getDescriptor());
          if (!RSLifecyclePhase.ACTIVE.equals(library.getPhase()))
          {
             RSException e = new RSException("production-bundle has inactive library[{{library}}] -> can't create it");
             e.code("rs.production-bundle.invalid-creation.inactive-library");
             e.add("library",libraryRevision.getDescriptor());
             throw e;
          }
          // HashSet.add returns false for an ID it has already seen, so each library is listed
          // once, at its first position.
          if (librarySet.add(library.getID()))
          {
             // library not already in
             libraries.add(library.getID());
          }
          // Added without a check, so a revision ID listed twice in the schema content also
          // appears twice here.
          libraryRevisions.add(libraryRevision.getID());
       }
       
       // check if there is already a bundle with same root-entities that is in a 'work-state'
       RSProductionBundle b = getWithWorkStateBySchemaRevision(aSchemaRevision);
       // Together the three lookups refuse a second bundle while another bundle of the same schema
       // revision is in a work, test or final status. A bundle in any status that workFlow puts in
       // none of these classes does not block creation.
       if (b!=null)
       {
          RSException e = new RSException("there is already a production bundle[{{pb}}] in work-state for schema-revision[{{sr}}]");
          e.code("rs.production-bundle.invalid.double-work-state");
          e.add("pb",b.toString());
          e.add("sr",aSchemaRevision);
          throw e;
       }
          
       // check if there is already a bundle with same root-entities that is in 'test-state'
       b = getWithTestStateBySchemaRevision(aSchemaRevision);
       if (b!=null)
       {
          RSException e = new RSException("there is already a production bundle[{{pb}}] in test-state for schema-revision[{{sr}}]");
          e.code("rs.production-bundle.invalid.double-test-state");
          e.add("pb",b.toString());
          e.add("sr",aSchemaRevision);
          throw e;
       }
          
       // check if there is already a bundle with same root-entities that is in 'final-state'
       b = getWithFinalStateBySchemaRevision(aSchemaRevision);
       // The final-state check runs last. When bundles in several classes exist, the work-state
       // error is reported before the test-state one, and both before this one.
       if (b!=null)
       {
          RSException e = new RSException("there is already a production bundle[{{pb}}] in final-state for schema-revision[{{sr}}]");
          e.code("rs.production-bundle.invalid.double-final-state");
          e.add("pb",b.toString());
          e.add("sr",aSchemaRevision);
          throw e;
       }
       
       // === construct result ===
       final RSProductionBundle bundle = new RSProductionBundle();
       bundle.init();
       // fetch next ID from system-service
       bundle.setID(systemService.getNextID());
       // NEW routes the record to activeDAO through daoMap. ACTIVE is the phase that
       // validateBeforeUpdate later demands for every status change.
       bundle.setStatus(RSProductionBundleStatus.NEW);
       bundle.setPhase(RSLifecyclePhase.ACTIVE);
       // create first  record
       bundle.addHistoryRecord(createCurrentUserRecord(aMessage).action(CREATE_ACTION));
       
       // set references and revision relations
       bundle.setSchema           (schema.getID());
       bundle.setSchemaRevision   (aSchemaRevision);
       bundle.setTxform           (txform.getID());
       bundle.setTxformRevision   (txformRevision.getID());
       bundle.setLibraries        (libraries);
       bundle.setLibraryRevisions (libraryRevisions);
       // extract certain content of schema-revision
       bundle.setDescription      (schemaRevision.getDescription());
       // The API version and environment descriptors are captured from the txform revision only
       // here; no later method reads them from the txform revision again.
       bundle.setTxApiVersion     (txformRevision.getContent().getApiVersion());
       bundle.setEnvironmentDescriptors(txformRevision.getContent().getEnvironmentDescriptors());
       
       // persist new bundle in 'active' dao
       activeDAO.insert(bundle);
       
       // create protocol record
       protocolWriter.write(getProtocolRecord(bundle,CREATE_ACTION));
       
       // Sets the shared manager to register synchronizations only for actual transactions. The
       // setting stays on the manager for all later transactions, not only this call.
       txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
       // When synchronization is not active, no callback is registered, so no created event is
       // fired and the creation is not logged.
       if (TransactionSynchronizationManager.isSynchronizationActive())
       {
          // set finalizing action => be aware: we are behind commit!!!!!!!!
          TransactionSynchronizationManager.registerSynchronization(
             new TransactionSynchronizationAdapter()
             {
                @Override
                public void afterCompletion(int aStatus) 
                {
                   // Fires only after a commit. After a rollback the bundle was never stored, so
                   // listeners are not told about it. The callback runs after the transaction has
                   // ended.
                   if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                   {
                      log.info("production-bundle["+bundle+"] created");
                      fireCreated(bundle);
                   }
                }
             }
                );
       }
       // The bundle is returned before commit with its ID already set; the created event follows
       // only if the surrounding transaction commits.
       return bundle;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       // Any other Throwable becomes an RSException with the original as its cause, so rollbackFor
       // applies and callers see one exception type.
       throw new RSException(t.getMessage(),t);
     }
   }

   
   @Override
   @Transactional(
      readOnly=true, 
      propagation=Propagation.REQUIRED ,
      isolation=Isolation.SERIALIZABLE,
      rollbackFor={RSException.class}
      )
   public RSProductionBundle getByID(String aID) throws RSException 
   {
     // Looks in activeDAO first and falls back to productiveDAO, because a bundle is kept in the
     // store its status maps to. Returns null if neither store has the ID.
     try
     {
       RSProductionBundle result = activeDAO.selectByID(aID);
       if (result==null) result = productiveDAO.selectByID(aID);
       return result;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   @Override
   @Transactional(
         readOnly=true, 
         propagation=Propagation.REQUIRED ,
         isolation=Isolation.SERIALIZABLE,
         rollbackFor={RSException.class}
         )
   public List<RSProductionBundle> getBySchema(String aSchema) throws RSException
   {
      // Delegates with every lifecycle phase.
      return this.getBySchemaAndPhases(aSchema,RSLifecyclePhase.ALL_PHASES);
   }

   @Override
   @Transactional(
         readOnly=true, 
         propagation=Propagation.REQUIRED ,
         isolation=Isolation.SERIALIZABLE,
         rollbackFor={RSException.class}
         )
   public List<RSProductionBundle> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases) throws RSException
   {
      // Keeps history and the nested lists (flag false).
      return this.getBySchemaAndPhases(aSchema, aPhases, false);
   }
   
   @Override
   @Transactional(
         readOnly=true, 
         propagation=Propagation.REQUIRED ,
         isolation=Isolation.SERIALIZABLE,
         rollbackFor={RSException.class}
         )
   public List<RSProductionBundle> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases, boolean aWithoutDeepStructure) throws RSException
   {
     // Collects IDs from activeDAO and then productiveDAO, and loads each bundle from the store
     // that reported it. The merged list is sorted with RSEntityCreatedComparator, so its order
     // does not depend on which store held a bundle. A query with no matches returns an empty
     // list, not null.
     try
     {
       List<RSProductionBundle> result = new ArrayList<RSProductionBundle>();
       List<String> l = activeDAO.selectBySchemaAndPhases(aSchema,aPhases);
       for (String bundleID:l)
       {
          result.add(activeDAO.selectByID(bundleID));
       }
       // merge list with contents from 'productive dao'
       l = productiveDAO.selectBySchemaAndPhases(aSchema,aPhases);
       for (String bundleID:l)
       {
          result.add(productiveDAO.selectByID(bundleID));
       }
       // With the flag set, history is emptied and the VALIDATION-MESSAGES and
       // ENVIRONMENT-DESCRIPTORS properties are replaced with empty lists on the returned objects.
       // Nothing is written back to a DAO.
       if (aWithoutDeepStructure)
       {
          // reset lists
          for (RSProductionBundle pb:result)
          {
             pb.setHistory(new ArrayList<RSHistoryRecord>());
             pb.getProperties().put("VALIDATION-MESSAGES", new ArrayList<RSProperties>());
             pb.getProperties().put("ENVIRONMENT-DESCRIPTORS", new ArrayList<RSProperties>());
          }
       }
       Collections.sort(result,new RSEntityCreatedComparator());
       return result;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   @Override
   @Transactional(
      readOnly=true, 
      propagation=Propagation.REQUIRED ,
      isolation=Isolation.SERIALIZABLE,
      rollbackFor={RSException.class}
      )
   public List<RSProductionBundle> getBySchemaRevision(String aSchemaRevision) throws RSException
   {
      // Same as getBySchema, but keyed by schema revision.
      return this.getBySchemaRevisionAndPhases(aSchemaRevision,RSLifecyclePhase.ALL_PHASES);
   }

   @Override
   @Transactional(
         readOnly=true, 
         propagation=Propagation.REQUIRED ,
         isolation=Isolation.SERIALIZABLE,
         rollbackFor={RSException.class}
         )
   public List<RSProductionBundle> getBySchemaRevisionAndPhases(String aSchemaRevision, Set<RSLifecyclePhase> aPhases) throws RSException
   {
      return this.getBySchemaRevisionAndPhases(aSchemaRevision, aPhases, false);
   }
   
   @Override
   @Transactional(
         readOnly=true, 
         propagation=Propagation.REQUIRED ,
         isolation=Isolation.SERIALIZABLE,
         rollbackFor={RSException.class}
         )
   public List<RSProductionBundle> getBySchemaRevisionAndPhases(String aSchemaRevision, Set<RSLifecyclePhase> aPhases, boolean aWithoutDeepStructure) throws RSException
   {
     // Mirrors getBySchemaAndPhases using the revision-based DAO queries: both stores are merged,
     // the results are optionally stripped, and then they are sorted by creation.
     try
     {
       List<RSProductionBundle> result = new ArrayList<RSProductionBundle>();
       List<String> l = activeDAO.selectBySchemaRevisionAndPhases(aSchemaRevision,aPhases);
       for (String bundleID:l)
       {
          result.add(activeDAO.selectByID(bundleID));
       }
       // merge list with contents from 'productive dao'
       l = productiveDAO.selectBySchemaRevisionAndPhases(aSchemaRevision,aPhases);
       for (String bundleID:l)
       {
          result.add(productiveDAO.selectByID(bundleID));
       }
       if (aWithoutDeepStructure)
       {
          // reset lists
          for (RSProductionBundle pb:result)
          {
             pb.setHistory(new ArrayList<RSHistoryRecord>());
             pb.getProperties().put("VALIDATION-MESSAGES", new ArrayList<RSProperties>());
             pb.getProperties().put("ENVIRONMENT-DESCRIPTORS", new ArrayList<RSProperties>());
          }
       }
       Collections.sort(result,new RSEntityCreatedComparator());
       return result;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   @Override
   @Transactional(
      readOnly=true, 
      propagation=Propagation.REQUIRED ,
      isolation=Isolation.SERIALIZABLE,
      rollbackFor={RSException.class}
      )
   public List<RSProductionBundle> getByTXFormRevisionAndPhases(String aTXFormRevision, Set<RSLifecyclePhase> aPhases) throws RSException
   {
     // Returns bundles that reference a txform revision in the given phases, taken from both
     // stores and sorted by creation. Unlike the schema queries, it has no option to strip history
     // and lists.
     try
     {
       List<RSProductionBundle> result = new ArrayList<RSProductionBundle>();
       List<String> l = activeDAO.selectByTXFormRevisionAndPhases(aTXFormRevision,aPhases);
       for (String bundleID:l)
       {
          result.add(activeDAO.selectByID(bundleID));
       }
       // merge list with contents from 'productive dao'
       l = productiveDAO.selectByTXFormRevisionAndPhases(aTXFormRevision,aPhases);
       for (String bundleID:l)
       {
          result.add(productiveDAO.selectByID(bundleID));
       }
       Collections.sort(result,new RSEntityCreatedComparator());
       return result;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   @Override
   @Transactional(
      readOnly=true, 
      propagation=Propagation.REQUIRED ,
      isolation=Isolation.SERIALIZABLE,
      rollbackFor={RSException.class}
      )
   public List<RSProductionBundle> getByLibraryRevisionAndPhases(String aLibraryRevision, Set<RSLifecyclePhase> aPhases) throws RSException
   {
     // Same merge and sort, for bundles that reference a library revision.
     try
     {
       List<RSProductionBundle> result = new ArrayList<RSProductionBundle>();
       List<String> l = activeDAO.selectByLibraryRevisionAndPhases(aLibraryRevision,aPhases);
       for (String bundleID:l)
       {
          result.add(activeDAO.selectByID(bundleID));
       }
       // merge list with contents from 'productive dao'
       l = productiveDAO.selectByLibraryRevisionAndPhases(aLibraryRevision,aPhases);
       for (String bundleID:l)
       {
          result.add(productiveDAO.selectByID(bundleID));
       }
       Collections.sort(result,new RSEntityCreatedComparator());
       return result;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   @Override
   @Transactional(
      readOnly=true, 
      propagation=Propagation.REQUIRED ,
      isolation=Isolation.SERIALIZABLE,
      rollbackFor={RSException.class}
      )
   public RSProductionBundle getProductiveBySchema(String aSchema) throws RSException 
   {
     // Asks only productiveDAO for PRODUCTION bundles of the schema. No match gives null; one
     // match gives the loaded bundle.
     try
     {
       List<String> result = productiveDAO.selectBySchemaAndStatus(aSchema,RSProductionBundleStatus.PRODUCTION);
       // More than one match is treated as a broken invariant. This RuntimeException is caught by
       // the Throwable branch and rethrown as an RSException with the same message.
       if (result.size()>1)
       {
          // should never happen!!
          throw new RuntimeException("multiple productive bundles detected for schema["+aSchema+"]");
       }
       if (result.isEmpty()) return null;
       return productiveDAO.selectByID(result.get(0));
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   @Override
   @Transactional(
      readOnly=true, 
      propagation=Propagation.REQUIRED ,
      isolation=Isolation.SERIALIZABLE,
      rollbackFor={RSException.class}
      )
   public RSProductionBundle getTestBySchema(String aSchema) throws RSException
   {
     // Counterpart for TEST status in activeDAO. Here more than one match raises an RSException
     // coded rs.production-bundle.multiple-test.
     try
     {
       List<String> result = activeDAO.selectBySchemaAndStatus(aSchema,RSProductionBundleStatus.TEST);
       if (result.size()>1) throw new RSException("multiple test bundles detected for schema[{{schema}}]").code("rs.production-bundle.multiple-test").add("schema",aSchema);
       if (result.isEmpty()) return null;
       return activeDAO.selectByID(result.get(0));
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   //---[Status change]----------------------------------------------

   @Override
   public RSProductionBundle switchToScheduled(final String aID, String aJobID, String aMessage) throws RSException
   {
      // Moves a bundle to SCHEDULED and stores the job ID under RS-JOB, which switchToGenerating
      // and switchToGenerated later require. The steps here are load, workflow check, in-memory
      // change, history, validation, store, protocol and after-commit event. The other switch
      // methods repeat them.
      try
      {
         // Only the bundle stores are locked, because no other entity is read or changed.
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         // Final alias of the same object, so that the after-commit callback can capture it.
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.SCHEDULED;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         RSProperties properties = new RSProperties();
         // Whatever is stored here must later equal a non-null argument. Scheduling with a null
         // job ID therefore leaves no job that can start generation.
         properties.put("RS-JOB",aJobID);
         loaded.addProperties(properties);
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         // Uses the status read before setStatus as the source. NEW to SCHEDULED maps to activeDAO
         // on both sides, so this is a plain update.
         updateBundleDAO(loaded,loadedStatus,newStatus);
         // If the protocol record cannot be built, the exception rolls back the status change that
         // was just stored.
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         // Unlike create(), the switch methods do not set the manager's synchronization mode
         // themselves.
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToGenerating(final String aID, String aJobID, String aMessage) throws RSException
   {
      // Starts generation. The workflow must allow a direct move to GENERATING, and the caller
      // must present the job ID stored by switchToScheduled.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.GENERATING;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // check job-id in bundle-properties
         String loadedJobID = (String)loaded.getProperties().get("RS-JOB");
         // A null argument is refused outright. With J1 stored, passing J2 throws with both IDs in
         // the message, while passing J1 continues. The RS-JOB entry is left in place for
         // switchToGenerated.
         if (aJobID==null||!aJobID.equals(loadedJobID))
         {
            throw new RSException("cannot start bundle generation: loaded-job-id["+loadedJobID+"] != argument-job-id["+aJobID+"]");
         }
         // update bundle
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   // History action text, e.g. SCHEDULED -> GENERATING for a scheduled bundle entering generation.
   private String getHistoryRecordAction(RSProductionBundleStatus aFrom,RSProductionBundleStatus aTo)
   {
      return aFrom+" -> "+aTo;
   }
   
   @Override
   public RSProductionBundle switchToGenerated(final String aID, String aJobID, String aDataLocator, RSProperties aProperties, String aMessage) throws RSException
   {
      // Completes generation. After the same job check as switchToGenerating, it stores the data
      // locator and merges any caller properties before moving the bundle to GENERATED.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.GENERATED;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // check job-id in bundle-properties
         String loadedJobID = (String)loaded.getProperties().get("RS-JOB");
         if (aJobID==null||!aJobID.equals(loadedJobID))
         {
            throw new RSException("cannot complete bundle generation: loaded-job-id["+loadedJobID+"] != argument-job-id["+aJobID+"]");
         }
         // update bundle
         loaded.setDataLocator(aDataLocator);
         loaded.setStatus(newStatus);
         RSProperties p = new RSProperties();
         // Null properties are treated as none. Copying into p keeps the caller's object unchanged
         // when RS-JOB is removed below.
         if (aProperties!=null)
         {
            p.putAll(aProperties);
         }
         // A caller-supplied RS-JOB entry is dropped before merging, so it is never handed to
         // addProperties.
         p.remove("RS-JOB");
         loaded.addProperties(p);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToRejectedByDesign(final String aID, String aMessage) throws RSException
   {
      // Rejects a bundle that is still being worked on. Besides the workflow transition, the
      // current status must be a work status. A REJECTED transition that the workflow allows from
      // another status is still refused here with
      // rs.production-bundle.invalid-status-change.reject-from-design. The schema revision is left
      // unchanged.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.REJECTED;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // update bundle
         // check if loadedStatus is a work-status
         if (!workFlow.isWorkStatus(loadedStatus))
         {
            RSException e = new RSException("production-bundle[{{pb}}] for schema-revision[{{sr}}] not in work-status, status[{{status}}]");
            e.code("rs.production-bundle.invalid-status-change.reject-from-design");
            e.add("pb", aID);
            e.add("sr", loaded.getSchemaRevision());
            e.add("status", loadedStatus.toString());
            throw e;
         }
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToRejectedByProduction(String aID, RSProperties aProperties, String aMessage) throws RSException
   {
      // Rejects a bundle from the production side and passes the rejection on to its schema
      // revision. That is why the schema and revision locks are taken here, in the same order as
      // in create().
      try
      {
         txformRevisionService.getExclusiveLock();
         libraryRevisionService.getExclusiveLock();
         schemaService.getExclusiveLock();
         schemaRevisionService.getExclusiveLock();
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.REJECTED;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // switch schema-revision to rejected
         schemaRevisionService.switchToRejectedByProduction(loaded.getSchemaRevision(),loaded.getID());
         // update bundle
         loaded.setStatus(newStatus);
         // The schema revision is switched before the bundle is stored, so if that call throws,
         // the rollback leaves the bundle in its old status. Caller properties are merged as in
         // switchToGenerated, with RS-JOB dropped first.
         RSProperties p = new RSProperties();
         if (aProperties!=null)
         {
            p.putAll(aProperties);
         }
         p.remove("RS-JOB");
         loaded.addProperties(p);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToTest(final String aID, String aMessage) throws RSException
   {
      // Moves a bundle to TEST. The only checks are the workflow transition and the active-phase
      // validation.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.TEST;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // update bundle
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToAccepted(final String aID, String aMessage) throws RSException
   {
      // Accepts a bundle and, unless it comes from a final status, also accepts its schema
      // revision; this is why the revision locks are taken here in create()'s order. setProductive
      // calls this method to demote the current production bundle.
      try
      {
         txformRevisionService.getExclusiveLock();
         libraryRevisionService.getExclusiveLock();
         schemaService.getExclusiveLock();
         schemaRevisionService.getExclusiveLock();
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.ACCEPTED;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // switch schema-revision to accepted
         if (!workFlow.isFinalStatus(loadedStatus))
         {
            // The condition uses the status from before the change. Coming from a status that
            // workFlow classes as final, the schema revision is left as it is.
            schemaRevisionService.switchToAcceptedByProduction(loaded.getSchemaRevision(),loaded.getID());
         }
         // update bundle
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToError(final String aID, String aMessage) throws RSException
   {
      // Marks a bundle ERROR. Only the bundle stores are locked and no job ID is checked, so any
      // caller the workflow allows can do this.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.ERROR;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // update bundle
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToDeprecated(final String aID, String aMessage) throws RSException 
   {
      // Marks a bundle DEPRECATED. Both statuses map to activeDAO unless the bundle comes from
      // PRODUCTION, in which case the record moves from productiveDAO back to activeDAO.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.DEPRECATED;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // update bundle
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle switchToProduction(final String aID, String aMessage) throws RSException 
   {
      // Direct move to PRODUCTION that refuses when the schema already has another production
      // bundle. setProductive instead demotes that bundle first.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.PRODUCTION;
         // check workflow for  transition
         if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
         {
            throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
         }
         // we have to check production-state uniqueness
         if (!RSProductionBundleStatus.PRODUCTION.equals(loadedStatus))
         {
            // loaded has not production-status
            RSProductionBundle production = getProductiveBySchema(loaded.getSchema());       
            // getProductiveBySchema runs in the current transaction, under the lock taken above. A
            // bundle already in PRODUCTION skips this check, because the lookup would find the
            // bundle itself.
            if (production!=null)
            {
               // schema has already a production-bundle in production-state
              RSException e = new RSException("schema[{{schema}}] already has production-bundle[{{pb}}] with status[{{status}}]");
              e.code("rs.production-bundle.invalid.double-production-status");
              e.add("schema", loaded.getSchema());
              e.add("pb", production.getID());
              e.add("status", RSProductionBundleStatus.PRODUCTION.toString());
              throw e;
            }
         }
         // update bundle
         loaded.setStatus(newStatus);
         // set history
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         // From ACCEPTED, for example, this deletes the record from activeDAO and inserts it into
         // productiveDAO.
         updateBundleDAO(loaded,loadedStatus,newStatus);
         protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle applyProductiveScheduler(String aID, String aMessage) throws RSException 
   {
      // Carries out a production schedule that is due by calling setProductive. Any RSException
      // from that call is wrapped in RSApplyProductionException together with the scheduled time.
      try
      {
         txformRevisionService.getExclusiveLock();
         libraryRevisionService.getExclusiveLock();
         schemaService.getExclusiveLock();
         schemaRevisionService.getExclusiveLock();
         getExclusiveLock();
         // This load only checks existence and the schedule; setProductive loads the bundle again.
         RSProductionBundle loaded = activeDAO.selectByID(aID);
         if (loaded==null)
         {
            loaded = productiveDAO.selectByID(aID);
         }
         if (loaded==null) throw new RSUnknownEntityException("production-bundle",aID);
         if (loaded.getScheduledToProduction()==null)
         {
            throw new RSException("production-scheduler is not active").code("rs.production-bundle.invalid.scheduler");
         }
         // A schedule at exactly the current millisecond is due. A schedule one minute ahead
         // throws, with both times formatted in the message.
         if (loaded.getScheduledToProduction().getTime()>(new Date()).getTime())
         {
            throw new RSException("it's too early to apply production-scheduler: now["+RSHistoryRecord.formatDate(new Date())+"] scheduler["+RSHistoryRecord.formatDate(loaded.getScheduledToProduction())+"]");
         }
         // Formatted before setProductive runs, because setProductive resets the schedule to null
         // when it changes the status.
         final String time = RSHistoryRecord.formatDate(loaded.getScheduledToProduction());
         try
         {
            // The history message is prefixed with the schedule time.
            RSProductionBundle bundle = setProductive(aID,"scheduler["+time+"] -> "+aMessage);
            return bundle;
         }
         catch (RSException e)
         {
            // wrap, preserve schedule-time
            throw new RSApplyProductionException(e,time);
         }
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle setProductive(String aID, String aMessage) throws RSException 
   {
      // Makes a bundle the schema's production bundle, first demoting any current one to ACCEPTED,
      // and then clears this bundle's schedule. A bundle already in PRODUCTION is returned
      // unchanged, with no history entry, event or schedule reset.
      try
      {
         txformRevisionService.getExclusiveLock();
         libraryRevisionService.getExclusiveLock();
         schemaService.getExclusiveLock();
         schemaRevisionService.getExclusiveLock();
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         RSProductionBundleStatus loadedStatus   = loaded.getStatus();
         RSProductionBundleStatus newStatus = RSProductionBundleStatus.PRODUCTION;
         // Stays false when the bundle is already in PRODUCTION.
         boolean update = false;
         if (!RSProductionBundleStatus.PRODUCTION.equals(loadedStatus))
         {
            // check workflow for  transition
            if (!workFlow.existsDirectTransition(loadedStatus,newStatus))
            {
               throw new RSStatusChangeException("production-bundle",loaded.getID(),loadedStatus,newStatus);
            }
            // check if there is already a production-bundle
            RSProductionBundle production = getProductiveBySchema(loaded.getSchema());       
            // Demoting first means no other bundle of the schema is left in PRODUCTION when this
            // one is stored. switchToAccepted writes its own history, protocol and event for the
            // other bundle and moves it back to activeDAO. If workFlow does not allow PRODUCTION
            // to ACCEPTED, the whole call fails.
            if (production!=null)
            {
               // schema has already a production-bundle in production-state -> first switch it to accepted
               switchToAccepted(production.getID(),"bundle["+loaded.getID()+"] -> PRODUCTION");
            }
            // update bundle
            loaded.setStatus(newStatus);
            update = true;
         }
         if (update)
         {
            // set history
            loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(getHistoryRecordAction(loadedStatus, newStatus)));
            loaded.touch();
            // validate before update
            validateBeforeUpdate(bundle);
            // The old status here is never PRODUCTION, so the record always moves from activeDAO
            // to productiveDAO.
            updateBundleDAO(loaded,loadedStatus,newStatus);
            protocolWriter.write(getProtocolRecord(loaded,loadedStatus,newStatus));
            if (TransactionSynchronizationManager.isSynchronizationActive())
            {
               // set finalizing action
               TransactionSynchronizationManager.registerSynchronization(
                  new TransactionSynchronizationAdapter()
                  {
                     @Override
                     public void afterCompletion(int aStatus) 
                     {
                        if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                        {
                           log.info("production-bundle["+loaded+"] status updated "+loadedStatus+" -> "+newStatus);
                           fireUpdated(loaded);
                        }
                     }
                  }
                  );
            }
            // Runs after the move, so resetProductiveScheduler reloads the bundle from
            // productiveDAO and updates it there. This adds a second history entry, and a second
            // updated event fires for the bundle on commit.
            resetProductiveScheduler(aID,"scheduler[reset]  -> set to PRODUCTION  "+aMessage);
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle setProductiveScheduler(String aID, Date aDate, String aMessage) throws RSException 
   {
      // Sets the production schedule, or clears it for a null date, without changing the status.
      // The workflow is not consulted, but the bundle must be ACTIVE.
      try
      {
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         loaded.setScheduledToProduction(aDate);
         // The history action is "production-scheduler:" followed by the formatted date, or
         // "production-scheduler:reset" for null.
         final String productionScheduler = "production-scheduler:"+(aDate==null?"reset":RSHistoryRecord.formatDate(aDate));
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(productionScheduler));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         // Updated in the store of its current status; no record moves here.
         daoMap.get(loaded.getStatus()).update(loaded);
         protocolWriter.write(getProtocolRecord(bundle,UPDATE_ACTION,productionScheduler));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] updated ");
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   @Override
   public RSProductionBundle resetProductiveScheduler(String aID, String aMessage) throws RSException 
   {
      try
      {
         // Clears the schedule. setProductive calls it after a bundle reaches PRODUCTION.
         getExclusiveLock();
         RSProductionBundle bundle = activeDAO.selectByID(aID);
         if (bundle==null) bundle = productiveDAO.selectByID(aID);
         if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
         final RSProductionBundle loaded = bundle;
         loaded.setScheduledToProduction(null);
         // Fixed history action, different from the ":reset" text that setProductiveScheduler
         // writes for a null date.
         final String productionScheduler = "production-scheduler reset";
         loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(productionScheduler));
         loaded.touch();
         // validate before update
         validateBeforeUpdate(bundle);
         daoMap.get(loaded.getStatus()).update(loaded);
         protocolWriter.write(getProtocolRecord(bundle,UPDATE_ACTION,productionScheduler));
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            // set finalizing action
            TransactionSynchronizationManager.registerSynchronization(
               new TransactionSynchronizationAdapter()
               {
                  @Override
                  public void afterCompletion(int aStatus) 
                  {
                     if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                     {
                        log.info("production-bundle["+loaded+"] updated ");
                        fireUpdated(loaded);
                     }
                  }
               }
               );
         }
         return loaded;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(),t);
      }
   }
   
   //*** LIFECYCLE ****************************************************
   
   @Override
   public RSProductionBundle switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException 
   {
     // Changes the lifecycle phase through phaseWorkFlow. It skips validateBeforeUpdate, which
     // refuses any non-ACTIVE bundle, so an INACTIVE bundle can still be switched back. It adds no
     // history record.
     try
     {
       txformRevisionService.getExclusiveLock();
       libraryRevisionService.getExclusiveLock();
       schemaService.getExclusiveLock();
       schemaRevisionService.getExclusiveLock();
       getExclusiveLock();
       RSProductionBundle bundle = activeDAO.selectByID(aID);
       if (bundle==null) bundle = productiveDAO.selectByID(aID);
       if (bundle==null) throw new RSUnknownEntityException("production-bundle",aID);
       final RSProductionBundle loaded = bundle;
       RSLifecyclePhase loadedPhase = loaded.getPhase();
       if (!phaseWorkFlow.existsDirectTransition(loadedPhase,aPhase))
       {
          throw new RSLifecyclePhaseChangeException("production-bundle",loaded.getID(),loadedPhase,aPhase);
       }
       // A PRODUCTION bundle cannot become INACTIVE. It must first leave PRODUCTION, for example
       // when setProductive promotes another bundle. Because delete() requires INACTIVE, this also
       // keeps a production bundle from being deleted.
       if (RSLifecyclePhase.INACTIVE.equals(aPhase))
       {
          // target phase is inactive => check production status
          if (RSProductionBundleStatus.PRODUCTION.equals(loaded.getStatus()))
          {
             RSException e = new RSException("production-bundle[{{id}}] is in production-status -> can't switch lifecycle-phase to inactive");
             e.code("rs.production-bundle.invalid-lifecyclephase-change.production-status");
             e.add("id",aID);
             throw e;
          }
       }
       loaded.setPhase(aPhase);
       loaded.touch();
       // A phase change never moves a record between stores.
       daoMap.get(loaded.getStatus()).update(loaded);
       protocolWriter.write(getProtocolRecord(loaded,loadedPhase,aPhase));
       txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
       if (TransactionSynchronizationManager.isSynchronizationActive())
       {
          // set finalizing action => be aware: we are behind commit!!!!!!!!
          TransactionSynchronizationManager.registerSynchronization(
             new TransactionSynchronizationAdapter()
             {
                @Override
                public void afterCompletion(int aStatus) 
                {
                   if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                   {
                      log.info("production-bundle["+loaded+"] lifecycle phase updated "+loadedPhase+" -> "+aPhase);
                      fireUpdated(loaded);
                   }
                }
             }
             );
       }      
       return loaded;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   @Override
   public RSProductionBundle update(RSProductionBundle aBundle, String aMessage) throws RSException
   {
     // Merges the caller's properties into the stored bundle; every other field of aBundle is
     // ignored. RS-JOB, ENVIRONMENT-DESCRIPTORS and TX-API-VERSION are stripped, so job tracking
     // and those two values stay as stored.
     try
     {
       // Checked before locking, because aBundle.getID() is needed for the lookup.
       if (aBundle==null) throw new RSException("illegal null-production-bundle").code("rs.production-bundle.invalid");
       getExclusiveLock();
       RSProductionBundle bundle = activeDAO.selectByID(aBundle.getID());
       if (bundle==null) bundle = productiveDAO.selectByID(aBundle.getID());
       if (bundle==null) throw new RSUnknownEntityException("production-bundle",aBundle.getID());
       final RSProductionBundle loaded = bundle;
       // Copying into p leaves the caller's object unchanged when entries are removed.
       RSProperties p = new RSProperties();
       p.putAll(aBundle.getProperties());
       p.remove("RS-JOB");
       // we can NOT override the following properties!
       p.remove("ENVIRONMENT-DESCRIPTORS");
       p.remove("TX-API-VERSION");
       loaded.addProperties(p);
       loaded.addHistoryRecord(createCurrentUserRecord(aMessage).action(UPDATE_ACTION));
       loaded.touch();
       // validate before update
       validateBeforeUpdate(bundle);
       // There is no status change, so the record is updated in the store its current status maps
       // to.
       daoMap.get(loaded.getStatus()).update(loaded);
       protocolWriter.write(getProtocolRecord(bundle,UPDATE_ACTION));
       if (TransactionSynchronizationManager.isSynchronizationActive())
       {
          // set finalizing action
          TransactionSynchronizationManager.registerSynchronization(
             new TransactionSynchronizationAdapter()
             {
                @Override
                public void afterCompletion(int aStatus) 
                {
                   if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                   {
                      log.info("production-bundle["+loaded+"] updated ");
                      fireUpdated(loaded);
                   }
                }
             }
             );
       }
       return loaded;
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }

   @Override
   public void delete(final String aID) throws RSException
   {
     // Deletes an INACTIVE bundle that no active schema revision and no link still refers to. It
     // locks schema revisions, the bundle stores and both link services before the reference
     // checks. An unknown ID returns quietly, with no error and no event.
     try
     {
       schemaRevisionService.getExclusiveLock();
       getExclusiveLock();
       docxworldLinkService.getExclusiveLock();
       productionBundleLinkService.getExclusiveLock();
       // helpers
       RSRevision<RSSchemaContent> schemaRevision;
       
       RSProductionBundle bundle = activeDAO.selectByID(aID);
       if (bundle==null) bundle = productiveDAO.selectByID(aID);
       final RSProductionBundle loaded = bundle;
       // A bundle that cannot be found is not an error: nothing is deleted, nothing is logged and
       // no event fires.
       if (loaded!=null)
       {
          // check phase
          if (!RSLifecyclePhase.INACTIVE.equals(loaded.getPhase()))
          {
             RSException e = new RSException("production-bundle[{{id}}] is in phase[{{phase}}] -> can't delete it");
             e.code("rs.production-bundle.illegal-delete.invalid-phase");
             e.add("id", aID);
             e.add("phase", loaded.getPhase().toString());
             throw e;
          }
          
          // check schema-revision reference: if we find schemaRevision with active-phase and property RSSchemaContent.PRODUCTION_BUNDLE_KEY equals at deletion-item => error
          // exception: we interpret signal 'inactive' as ok => both are 'deletable'
          schemaRevision = schemaRevisionService.getByID(loaded.getSchemaRevision());
          // All three conditions must hold to block the delete. A revision whose
          // PRODUCTION_BUNDLE_KEY names this ID but which is INACTIVE does not block, and neither
          // does one that names another bundle. A null property never equals aID.
          if ((schemaRevision!=null)&&
              aID.equals(schemaRevision.getProperty(RSSchemaContent.PRODUCTION_BUNDLE_KEY))&&
              (!RSLifecyclePhase.INACTIVE.equals(schemaRevision.getPhase())))
          {
             RSActiveReferenceException e = new RSActiveReferenceException("production-bundle[{{id}}] is referenced by active schema-revision[{{sr}}] -> can't delete it");
             e.code("rs.production-bundle.illegal-delete.active-schema-revision");
             e.add("id", aID);
             e.add("sr", loaded.getSchemaRevision());
             throw e;
          }
          
          // check docxworld-link references
          if (!docxworldLinkService.getByBundle(aID).isEmpty())
          {
             RSActiveReferenceException e = new RSActiveReferenceException("production-bundle[{{id}}] is referenced by at least one docxworld-link -> can't delete it");
             e.code("rs.production-bundle.illegal-delete.existing-reference.dw-link");
             e.add("id", aID);
             throw e;
          }
          
          // check production-bundle-link references
          if (!productionBundleLinkService.getByBundle(aID).isEmpty())
          {
             RSActiveReferenceException e = new RSActiveReferenceException("production-bundle[{{id}}] is referenced by at least one production-bundle-link -> can't delete it");
             e.code("rs.production-bundle.illegal-delete.existing-reference.pb-link");
             e.add("id", aID);
             throw e;
          }
          
          // Removed from the store its status maps to. This class never lets a PRODUCTION bundle
          // become INACTIVE, so this is normally activeDAO.
          daoMap.get(loaded.getStatus()).delete(aID);
          protocolWriter.write(getProtocolRecord(loaded,"DELETE"));
          txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
          if (TransactionSynchronizationManager.isSynchronizationActive())
          {
             // set finalizing action => be aware: we are behind commit!!!!!!!!
             TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronizationAdapter()
                {
                   @Override
                   public void afterCompletion(int aStatus) 
                   {
                      if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
                      {
                         log.info("production-bundle["+loaded+"] deleted");
                         fireDeleted(loaded);
                      }
                   }
                }
                );
          }

       }
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }

   private void updateBundleDAO(RSProductionBundle aBundle,RSProductionBundleStatus aFrom,RSProductionBundleStatus aTo) throws Exception
   {
      // Looks up the stores for the old and the new status. If they are the same instance, the
      // record is updated in place. Otherwise it is deleted from the old store and then inserted
      // into the new one; for example, TEST to PRODUCTION deletes it from activeDAO and inserts it
      // into productiveDAO.
      ProductionBundleDAO fromDAO = daoMap.get(aFrom);
      ProductionBundleDAO toDAO   = daoMap.get(aTo);
      if (fromDAO.equals(toDAO))
      {
         // update is sufficient
         fromDAO.update(aBundle);
      }
      else
      {
         fromDAO.delete(aBundle.getID());
         toDAO.insert(aBundle);
      }
   }
   
   private RSHistoryRecord createCurrentUserRecord(String aMessage) throws RSException
   {
      // Builds a history record for the caller from the Spring security context. No authentication
      // or no principal gives an unknown-user record, and the system token gives a system record.
      // Otherwise the principal is looked up as an email: no match gives an unknown-user record,
      // and a match records the user's ID, a colon and the email with the current date. Callers
      // add the action afterwards.
      SecurityContext ctx = SecurityContextHolder.getContext();
      Authentication auth = ctx.getAuthentication();
      if ((auth==null)||(auth.getPrincipal()==null))
      {
         return RSHistoryRecord.createUnknownUserRecord(aMessage);
      }
      else if (RSAuthenticationToken.getSystemAuthenticationToken().equals(auth))
      {
         return RSHistoryRecord.createSystemUserRecord(aMessage);
      }
      // String.valueOf turns the principal into the lookup key, so the principal must print as the
      // user's email for the lookup to match.
      String email = String.valueOf(auth.getPrincipal());
      RSUser user = userService.getByEmail(email);
      if (user==null) return RSHistoryRecord.createUnknownUserRecord(aMessage);
      return new RSHistoryRecord().
                          date(new Date()).
                          user(user.getID()+":"+user.getEmail()).
                          message(aMessage);   
   }
   
   private void validateBeforeUpdate(RSProductionBundle aBundle) throws Exception
   {
      // Called by the status, scheduler and update methods after their in-memory changes but
      // before any store is written. Only ACTIVE bundles may be edited, and a refusal leaves the
      // stores unchanged.
      if (aBundle==null) throw new RSException("illegal null-production-bundle").code("rs.production-bundle.invalid");
      if (!RSLifecyclePhase.ACTIVE.equals(aBundle.getPhase()))
      {
         RSException e = new RSException("production-bundle[{{id}}] not editable in non-active phase");
         e.code("rs.production-bundle.illegal-non-active-phase-edit");
         e.add("id",aBundle.getID());
         throw e;
      }
   }
   
 //---[Others ]-----------------------------------------------------
   
   @Override
   public void getExclusiveLock() throws RSException
   {
     // Locks activeDAO before productiveDAO. create and the other changing methods call this after
     // taking the other services' locks, which keeps one order throughout.
     try
     {
       activeDAO.getExclusiveLock();
       productiveDAO.getExclusiveLock();
     }
     catch (RSException e)
     {
       throw e;
     }
     catch (Throwable t)
     {
       throw new RSException(t.getMessage(),t);
     }
   }
   
   //---[Setter Injection]----------------------------------------------
   public void setSystemService         (SystemService           aSystemService         ) { systemService          = aSystemService         ; }
   // Setter injection. All setters, above all setActiveDAO and setProductiveDAO, must be called
   // before start(), which copies the two DAO references into daoMap.
   public void setSchemaService         (SchemaService           aSchemaService         ) { schemaService          = aSchemaService         ; }
   public void setSchemaRevisionService (SchemaRevisionService   aSchemaRevisionService ) { schemaRevisionService  = aSchemaRevisionService ; }
   public void setTxformService         (TXFormService           aTxformService         ) { txformService          = aTxformService         ; }
   public void setTxformRevisionService (TXFormRevisionService   aTxformRevisionService ) { txformRevisionService  = aTxformRevisionService ; }
   public void setLibraryService        (LibraryService          aLibraryService        ) { libraryService         = aLibraryService        ; }
   public void setLibraryRevisionService(LibraryRevisionService  aLibraryRevisionService) { libraryRevisionService = aLibraryRevisionService; }
   public void setActiveDAO             (ProductionBundleDAO     aActiveDAO             ) { activeDAO              = aActiveDAO             ; }
   public void setProductiveDAO         (ProductionBundleDAO     aProductiveDAO         ) { productiveDAO          = aProductiveDAO         ; }
   public void setWorkFlow              (ProductionBundleWorkFlow aWorkFlow             ) { workFlow               = aWorkFlow              ; }
   public void setTransactionManager    (AbstractPlatformTransactionManager aTxManager   ) { txManager              = aTxManager             ; }
   public void setUserService           (UserService             aUserService           ) { userService            = aUserService           ; }
   public void setProtocolWriter        (ProtocolWriter aProtocolWriter                 ) { protocolWriter         = aProtocolWriter        ; }
   public void setPhaseWorkFlow         (RSWorkFlow<RSLifecyclePhase> aPhaseWorkFlow    ) { phaseWorkFlow          = aPhaseWorkFlow         ; }
   public void setDocxworldLinkService (DocxworldLinkService aDocxworldLinkService      ) { docxworldLinkService   = aDocxworldLinkService  ; }
   public void setProductionBundleLinkService(ProductionBundleLinkService aProductionBundleLinkService) { productionBundleLinkService = aProductionBundleLinkService; }
}
