/*
 * Stores and queries protocol records across several ProtocolDAO backends chosen by record scope.
 * start builds a scope-to-DAO map from the injected DAO fields, so every setter must run before
 * start. create copies the caller's record into a new one with a fresh ID and inserts it through
 * the DAO for its scope. It announces the record only after the surrounding transaction commits.
 * getByQuery runs the query against each distinct DAO and merges the results into one list sorted
 * with RSEntityCreatedComparator.
 */
package de.welreren.rs.protocol.service.protocol;

import de.welreren.rs.core.api.RSEntityCreatedComparator;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.protocol.api.RSProtocolQuery;
import de.welreren.rs.protocol.api.RSProtocolQueryResult;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Every public method runs in a required, serializable transaction; rollbackFor makes a thrown
 * RSException roll it back as well.
 */
@Transactional(
   readOnly=false, 
   propagation=Propagation.REQUIRED, 
   isolation=Isolation.SERIALIZABLE,
   rollbackFor=RSException.class
)
public class ProtocolServiceImpl extends RSService<RSProtocolRecord> implements ProtocolService
{
   private SystemService systemService;
   private AbstractPlatformTransactionManager txManager;
   private ProtocolDAO txProtocolDAO;
   private ProtocolDAO libraryProtocolDAO;
   private ProtocolDAO schemaProtocolDAO;
   private ProtocolDAO productionProtocolDAO;
   private ProtocolDAO workspaceProtocolDAO;
   private ProtocolDAO authProtocolDAO;
   private ProtocolDAO sharedProtocolDAO;
   
   /**
    * Maps scope key to DAO; several keys point to one DAO, e.g. TXFORM and TXFORM-REVISION both
    * map to txProtocolDAO.
    */
   private Map<String,ProtocolDAO> daoMap;
   
   
   @Override
   public void start() throws Exception
   {
      // A new map is built on each start from the current field values; a DAO field that is still
      // null yields a null entry, which getByRecord treats like an unknown scope.
      daoMap = new HashMap<String,ProtocolDAO>();
      daoMap.put("TXFORM",txProtocolDAO);
      daoMap.put("TXFORM-REVISION",txProtocolDAO);
      daoMap.put("LIBRARY",libraryProtocolDAO);
      daoMap.put("LIBRARY-REVISION",libraryProtocolDAO);
      daoMap.put("SCHEMA",schemaProtocolDAO);
      daoMap.put("SCHEMA-REVISION",schemaProtocolDAO);
      daoMap.put("PRODUCTION",productionProtocolDAO);
      daoMap.put("WORKSPACE",workspaceProtocolDAO);
      daoMap.put("AUTH",authProtocolDAO);
      daoMap.put("SHARED",sharedProtocolDAO);
      
      super.start();
   }
   
   /**
    * Picks the DAO by the record's scope; an unmapped or null scope goes to the shared DAO. For
    * example, a scope of LIBRARY-REVISION uses libraryProtocolDAO, while an unlisted scope such as
    * AUDIT uses sharedProtocolDAO.
    */
   private ProtocolDAO getByRecord(RSProtocolRecord aRecord) throws RSException
   {
      String key = aRecord.getScope();
      ProtocolDAO dao = daoMap.get(key);
      if(dao == null)
      {
         dao = sharedProtocolDAO;
      }
      
      return dao;
   }

   @Override
   public RSProtocolRecord create(RSProtocolRecord aRecord) throws RSException
   {
      try
      {
         if(aRecord == null)
         {
            throw new RSException("can not create null-protocol-record");
         }
         
         // Only the fields copied below come from the caller; the ID and anything set by init
         // belong to the new record, so the caller's own ID is ignored.
         final RSProtocolRecord record = new RSProtocolRecord();
         record.init();
         record.setID(systemService.getNextID());
         record.setWorkspace(aRecord.getWorkspace());
         record.setScope(aRecord.getScope());
         record.setObject(aRecord.getObject());
         record.setActor(aRecord.getActor());
         record.setAction(aRecord.getAction());
         record.setMessage(aRecord.getMessage());
         record.setProperties(aRecord.getProperties());
         
         getByRecord(record).insert(record);
         
         // Synchronization is switched on for actual transactions before asking whether it is
         // active; with none active, no callback is registered and the record is neither logged
         // nor announced.
         txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
         if (TransactionSynchronizationManager.isSynchronizationActive())
         {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter()
            {
               @Override
               public void afterCompletion(int aStatus)
               {
                  // Only a commit logs the record and fires the created event; on rollback,
                  // listeners never hear of a record that was not stored.
                  if (aStatus == STATUS_COMMITTED)
                  {
                     log.info(new StringBuilder("protocol-record[").append(record).append("] created").toString());
                     fireCreated(record);
                  }
               }
            });
         }
         
         // The record is returned before the commit, so the caller can hold it before listeners
         // are told.
         return record;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         // Any other failure, including one from the DAO or the ID source, is wrapped in an
         // RSException with the same message and cause, so callers deal with one type and the
         // rollback rule applies.
         throw new RSException(t.getMessage(), t);
      }
   }
   
   /**
    * Overrides the class settings only to mark the transaction read-only; the other attributes are
    * the same.
    */
   @Override
   @Transactional(
      readOnly=true, 
      propagation=Propagation.REQUIRED, 
      isolation=Isolation.SERIALIZABLE,
      rollbackFor=RSException.class
   )
   public RSProtocolQueryResult getByQuery(RSProtocolQuery aQuery) throws RSException
   {
      try
      {
         final RSProtocolQueryResult result = new RSProtocolQueryResult();
         
         final List<RSProtocolRecord> records = new ArrayList<RSProtocolRecord>();
         // several scopes share one DAO; query each DAO only once
         for(ProtocolDAO next : new HashSet<ProtocolDAO>(daoMap.values()))
         {
            records.addAll(next.selectByQuery(aQuery));
         }
         
         // Results from different DAOs arrive grouped by DAO, so the merged list is sorted once to
         // give a single order.
         Collections.sort(records,new RSEntityCreatedComparator());
         result.setRecords(records);
         return result;
      }
      catch (RSException e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new RSException(t.getMessage(), t);
      }      
   }
   
   public void setSystemService(SystemService aSystemService)
   {
      this.systemService = aSystemService;
   }
   
   public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
   {
      this.txManager = aTxManager;
   }
   
   public void setTxProtocolDAO(ProtocolDAO aTxProtocolDAO)
   {
      this.txProtocolDAO = aTxProtocolDAO;
   }
   
   public void setLibraryProtocolDAO(ProtocolDAO aLibraryProtocolDAO)
   {
      this.libraryProtocolDAO = aLibraryProtocolDAO;
   }
   
   public void setSchemaProtocolDAO(ProtocolDAO aSchemaProtocolDAO)
   {
      this.schemaProtocolDAO = aSchemaProtocolDAO;
   }
   
   public void setProductionProtocolDAO(ProtocolDAO aProductionProtocolDAO)
   {
      this.productionProtocolDAO = aProductionProtocolDAO;
   }
   
   public void setWorkspaceProtocolDAO(ProtocolDAO aWorkspaceProtocolDAO)
   {
      this.workspaceProtocolDAO = aWorkspaceProtocolDAO;
   }
   
   public void setAuthProtocolDAO(ProtocolDAO aAuthProtocolDAO)
   {
      this.authProtocolDAO = aAuthProtocolDAO;
   }
   
   public void setSharedProtocolDAO(ProtocolDAO aSharedProtocolDAO)
   {
      this.sharedProtocolDAO = aSharedProtocolDAO;
   }
}
