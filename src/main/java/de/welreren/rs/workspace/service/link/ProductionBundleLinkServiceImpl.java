package de.welreren.rs.workspace.service.link;

import de.welreren.rs.core.api.RSEntityCreatedComparator;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Implementation of production-bundle-link service.
 */
@Transactional(rollbackFor = RSException.class, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, readOnly = false)
public class ProductionBundleLinkServiceImpl extends RSService<RSProductionBundleLink> implements
    ProductionBundleLinkService
{
  // --- constants ------------------------------------------------------------
  private static final String SCOPE = "LINK";

  /**
   * Name limit checked in validate; it also sets how much of a too long description is quoted in
   * the error.
   */
  private static final int NAME_MAX_LENGTH = 100;
  /**
   * Example: a description of 8001 characters fails, and the error quotes its first 100 characters
   * plus "...".
   */
  private static final int DESCRIPTION_MAX_LENGTH = 8000;

  // --- member vars ----------------------------------------------------------
  private ProductionBundleLinkDAO productionBundleLinkDAO; // the dao

  /**
   * Supplies the ID of every new link; any ID in the caller's object is ignored.
   */
  private SystemService systemService; // the system service

  // handling of transaction
  private AbstractPlatformTransactionManager txManager;

  // validation related objects
  private SchemaService schemaService;

  /**
   * Looked up only for bundle ids other than null, "TEST" or "PRODUCTION".
   */
  private ProductionBundleService productionBundleService;

  // protocol related objects
  private ProtocolWriter protocolWriter;

  // ------------------------------------------------------------------------
  /**
   * Get protocol record.
   */
  private RSProtocolRecord getProtocolRecord(RSProductionBundleLink aLink, String aAction, String aMessage)
      throws RSException
  {
    RSProtocolRecord record = new RSProtocolRecord();
    record.setAction(aAction);
    record.setScope(SCOPE);
    record.setObject(aLink.getID());
    
    // The workspace of the record comes from the schema, so an unknown schema makes the protocol
    // write fail and, through create, update or delete, rolls the whole change back.
    RSSchema schema = schemaService.getByID(aLink.getSchema());
    if (schema == null)
    {
      throw new RSUnknownEntityException("schema", aLink.getSchema());
    }
    record.setWorkspace(schema.getWorkspace());
    record.setMessage(aMessage);

    return record;
  }

  // ------------------------------------------------------------------------
  /**
   * Get protocol record.
   */
  private RSProtocolRecord getProtocolRecord(RSProductionBundleLink aLink, String aAction) throws RSException
  {
    // Same record without a message.
    return getProtocolRecord(aLink, aAction, null);
  }

  // ------------------------------------------------------------------------
  /**
   * Create a new instance and store it into persistence.
   * 
   * @param aLink contains values for the new instance.
   * 
   * @return new stored instance
   * 
   * @throws RSException
   */
  public RSProductionBundleLink create(RSProductionBundleLink aLink) throws RSException
  {
    // Every failure leaves as RSException, which the class-level rollbackFor rolls back; other
    // throwables are wrapped with their message.
    try
    {
      if (aLink == null)
      {
        throw new RSException("illegal null-productionbundle-link").code("rs.productionbundle-link.invalid");
      }

      // first thing: getting pessimistic lock
      productionBundleLinkDAO.getExclusiveLock();

      // A fresh instance is built from the given values, so the caller's object is not stored or
      // changed.
      RSProductionBundleLink productionBundleLink = new RSProductionBundleLink();
      productionBundleLink.init();
      productionBundleLink.setID(systemService.getNextID());
      productionBundleLink.setName(aLink.getName());
      productionBundleLink.setSchema(aLink.getSchema());
      productionBundleLink.setBundle(aLink.getBundle());
      productionBundleLink.setDescription(aLink.getDescription());
      productionBundleLink.setProperties(aLink.getProperties());
      // Runs under the exclusive lock taken above, so the name-uniqueness check and the insert see
      // no other locking writer in between.
      validateBeforeCreate(productionBundleLink);

      // first create on db
      productionBundleLinkDAO.insert(productionBundleLink);

      // protocolling should be done before committing transaction
      protocolWriter.write(getProtocolRecord(productionBundleLink, "CREATE"));

      // on commit
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      // Without active synchronization no callback is registered, so nothing is logged and no
      // created event fires, though the link is still stored and returned.
      if (TransactionSynchronizationManager.isSynchronizationActive())
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          public void afterCompletion(int aStatus)
          {
            // Only a committed transaction fires the event; after a rollback listeners hear
            // nothing.
            if (aStatus == TransactionSynchronization.STATUS_COMMITTED)
            {
              log.info("productionbundle-link[" + productionBundleLink + "] created");

              // fire event: productionbundle-link created
              fireCreated(productionBundleLink);
            }
          }
        });
      }
      return productionBundleLink;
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

  // ------------------------------------------------------------------------
  /**
   * Gets a instance by its id.
   * 
   * @param aID the id of ProductionBundleLink to search for
   * 
   * @return ProductionBundleLink found in persistence; null if not exists
   * 
   * @throws RSException
   */
  @Transactional(rollbackFor = RSException.class, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, readOnly = true)
  public RSProductionBundleLink getByID(String aID) throws RSException
  {
    try
    {
      // Null when no link has this ID.
      return productionBundleLinkDAO.selectByID(aID);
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

  // ------------------------------------------------------------------------
  /**
   * Gets a instance by its name.
   * 
   * @param aName the name of ProductionBundleLink to search for
   * 
   * @return ProductionBundleLink found in persistence; null if not exists
   * 
   * @throws RSException
   */
  @Transactional(rollbackFor = RSException.class, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, readOnly = true)
  public RSProductionBundleLink getByName(String aName) throws RSException
  {
    try
    {
      return productionBundleLinkDAO.selectByName(aName);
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

  // ------------------------------------------------------------------------
  /**
   * Get links of given schema. Returns the list of associated links.
   * 
   * @param aSchema the id of the instance to search for.
   * 
   * @return List&lt;RSProductionBundleLink&gt; the result.
   * 
   * @throws RSException
   */
  @Transactional(rollbackFor = RSException.class, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, readOnly = true)
  public List<RSProductionBundleLink> getBySchema(String aSchema) throws RSException
  {
    try
    {
      List<RSProductionBundleLink> links = new ArrayList<RSProductionBundleLink>();
      for(String next : productionBundleLinkDAO.selectBySchema(aSchema))
      {
        links.add(getByID(next));
      }
      // Results are ordered by RSEntityCreatedComparator, not by the order the DAO returns ids.
      Collections.sort(links, new RSEntityCreatedComparator());
      return links;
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

  // ------------------------------------------------------------------------
  /**
   * Get links of given bundle. Returns the list of associated links.
   * 
   * @param aBundle the id of the instance to search for.
   * 
   * @return List&lt;RSProductionBundleLink&gt; the result.
   * 
   * @throws RSException
   */
  @Transactional(rollbackFor = RSException.class, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, readOnly = true)
  public List<RSProductionBundleLink> getByBundle(String aBundle) throws RSException
  {
    try
    {
      List<RSProductionBundleLink> links = new ArrayList<RSProductionBundleLink>();
      for(String next : productionBundleLinkDAO.selectByBundle(aBundle))
      {
        links.add(getByID(next));
      }
      Collections.sort(links, new RSEntityCreatedComparator());
      return links;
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

  // ------------------------------------------------------------------------
  /**
   * Get all links belonging to the given workspace.
   * 
   * @param aWorkspace the id of the workspace
   * 
   * @return the list of links
   * 
   * @throws RSException
   */
  @Transactional(rollbackFor = RSException.class, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, readOnly = true)
  public List<RSProductionBundleLink> getByWorkspace(String aWorkspace) throws RSException
  {
    try
    {
      List<RSProductionBundleLink> links = new ArrayList<RSProductionBundleLink>();
      // Links are gathered schema by schema and sorted once over the whole list, so the result is
      // not grouped by schema; a workspace without schemas gives an empty list.
      for(RSSchema next : schemaService.getByWorkspace(aWorkspace))
      {
        for(String link : productionBundleLinkDAO.selectBySchema(next.getID()))
        {
          links.add(getByID(link));
        }
      }
      Collections.sort(links, new RSEntityCreatedComparator());
      return links;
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

  // ------------------------------------------------------------------------
  /**
   * Get all links.
   * 
   * @return the list of production-bundle-links
   * 
   * @throws RSException
   */
  @Transactional(rollbackFor = RSException.class, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, readOnly = true)
  public List<RSProductionBundleLink> getAll() throws RSException
  {
    try
    {
      List<RSProductionBundleLink> links = new ArrayList<RSProductionBundleLink>();
      for(String next : productionBundleLinkDAO.selectAll())
      {
        links.add(getByID(next));
      }
      Collections.sort(links, new RSEntityCreatedComparator());
      return links;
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

  // ------------------------------------------------------------------------
  /**
   * Update an existing instance and store it into persistence.
   * 
   * @param aLink contains the values to be modified.
   * 
   * @return updated instance
   * 
   * @throws RSException
   */
  public RSProductionBundleLink update(RSProductionBundleLink aLink) throws RSException
  {
    try
    {
      if (aLink == null)
      {
        throw new RSException("illegal null-productionbundle-link").code("rs.productionbundle-link.invalid");
      }

      // first thing: getting pessimistic lock
      productionBundleLinkDAO.getExclusiveLock();

      // check if the id is correct
      final RSProductionBundleLink loaded = productionBundleLinkDAO.selectByID(aLink.getID());
      // Only an existing link can be updated; an unknown ID throws instead of creating one.
      if (loaded == null)
      {
        throw new RSUnknownEntityException("productionbundle-link", aLink.getID());
      }

      // check name if changed
      if (aLink.getName() != null && !aLink.getName().equals(loaded.getName()))
      {
        // but check if the new one still exists
        RSProductionBundleLink existing = productionBundleLinkDAO.selectByName(aLink.getName());
        // Reached only when the name differs from the stored one, so keeping the own name never
        // clashes; a null name skips this and is rejected later by validate.
        if (existing != null)
        {
          RSException e = new RSException("name[{{name}}] already exists");
          e.code("rs.productionbundle-link.double-name");
          e.add("name", aLink.getName());
          throw e;
        }
      }

      // check schema & bundle if changed
      boolean isChangedSchema = (aLink.getSchema() != null && !aLink.getSchema().equals(loaded.getSchema())) ||
          (aLink.getSchema() == null && loaded.getSchema() != null);
      // Both flags are computed before loaded is overwritten. Example: stored bundle "B1", new
      // null gives true; both null gives false; equal values give false.
      boolean isChangedBundle = (aLink.getBundle() != null && !aLink.getBundle().equals(loaded.getBundle())) ||
          (aLink.getBundle() == null && loaded.getBundle() != null);

      // data to update
      loaded.setName(aLink.getName());
      // Every field is replaced as given; a null in aLink clears the stored value instead of
      // keeping it.
      loaded.setSchema(aLink.getSchema());
      loaded.setBundle(aLink.getBundle());
      loaded.setDescription(aLink.getDescription());
      loaded.setProperties(aLink.getProperties());

      // validate
      validateBeforeUpdate(loaded, isChangedSchema, isChangedBundle);
      // Reached only after validation passed.
      loaded.touch();

      productionBundleLinkDAO.update(loaded);

      // protocolling
      protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));

      // fire the updated event
      if (TransactionSynchronizationManager.isSynchronizationActive())
      {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          public void afterCompletion(int aTxStatus)
          {
            if (aTxStatus == TransactionSynchronization.STATUS_COMMITTED)
            {
              log.info("productionbundle-link[" + loaded + "] updated ");

              // fire event: productionbundle-link updated
              fireUpdated(loaded);
            }
          }
        });
      }
      // Returns the stored object, not the caller's aLink.
      return loaded;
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

  // ------------------------------------------------------------------------
  /**
   * Delete an existing productionbundle-link.
   * 
   * @param aID the id of the productionbundle-link to delete
   * 
   * @throws RSException
   */
  public void delete(String aID) throws RSException
  {
    try
    {
      // first thing: getting pessimistic lock
      productionBundleLinkDAO.getExclusiveLock();

      final RSProductionBundleLink loaded = productionBundleLinkDAO.selectByID(aID);

      // An unknown ID is a silent no-op: no delete, no protocol record, no event.
      if (loaded != null)
      {
        // The row is gone after this, so the protocol record is built from the loaded copy, whose
        // schema must still exist.
        productionBundleLinkDAO.delete(aID);

        // protocolling
        protocolWriter.write(getProtocolRecord(loaded, "DELETE"));

        // fire the deleted event
        if (TransactionSynchronizationManager.isSynchronizationActive())
        {
          TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            public void afterCompletion(int aTxStatus)
            {
              if (aTxStatus == TransactionSynchronization.STATUS_COMMITTED)
              {
                log.info("productionbundle-link[" + loaded + "] deleted ");

                // fire event: productionbundle-link deleted
                fireDeleted(loaded);
              }
            }
          });
        }
      }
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

  // ------------------------------------------------------------------------
  /**
   * Checks if given schema is active.
   * 
   * @param aSchema the schema to check
   * 
   * @throws Exception if we have an inactive schema
   */
  private void checkActiveSchema(RSSchema aSchema) throws Exception
  {
    // Only ACTIVE passes; a null phase fails as well.
    if (!RSLifecyclePhase.ACTIVE.equals(aSchema.getPhase()))
    {
      RSException e = new RSException("production-bundle-link contains inactive schema[{{schema}}]");
      e.code("rs.production-bundle-link.invalid.inactive-schema");
      e.add("schema", aSchema.getID());
      throw e;
    }
  }
  
  // ------------------------------------------------------------------------
  /**
   * Checks if given production-bundle is active.
   * 
   * @param aProductionBundle the production bundle to check
   * 
   * @throws Exception if we have an inactive production bundle
   */
  private void checkActiveProductionBundle(RSProductionBundle aProductionBundle) throws Exception
  {
    // Only ACTIVE passes; a null phase fails as well.
    if (!RSLifecyclePhase.ACTIVE.equals(aProductionBundle.getPhase()))
    {
      RSException e = new RSException("production-bundle-link contains inactive production-bundle[{{bundle}}]");
      e.code("rs.production-bundle-link.invalid.inactive-production-bundle");
      e.add("bundle", aProductionBundle.getID());
      throw e;
    }
  }
  
  // ------------------------------------------------------------------------
  /**
   * Validates a new productionbundle-link BEFORE storing.
   * 
   * @param aLink the productionbundle-link to validate
   * 
   * @throws Exception if we have an invalid productionbundle-link
   */
  private void validateBeforeCreate(RSProductionBundleLink aLink) throws Exception
  {
    // Runs first, so a null or empty name is rejected before the name lookup.
    validate(aLink);

    // check if the name is available
    if (productionBundleLinkDAO.selectByName(aLink.getName()) != null)
    {
      RSException e = new RSException("name[{{name}}] already exists");
      e.code("rs.productionbundle-link.double-name");
      e.add("name", aLink.getName());
      throw e;
    }
    
    // check if the schema exists
    RSSchema schema = schemaService.getByID(aLink.getSchema());
    // The schema must exist for every new link, and must be active.
    if (schema == null)
    {
      throw new RSUnknownEntityException("schema", aLink.getSchema());
    }
    // check if the schema is active
    checkActiveSchema(schema);

    // check if the bundle exists
    if (aLink.getBundle() != null && 
        !aLink.getBundle().equalsIgnoreCase("TEST") &&
        !aLink.getBundle().equalsIgnoreCase("PRODUCTION"))
    {
      // Reached only for a bundle id other than null, "TEST" or "PRODUCTION" in any case; those
      // are stored without lookup.
      RSProductionBundle bundle = productionBundleService.getByID(aLink.getBundle());
      if (bundle == null)
      {
        throw new RSUnknownEntityException("bundle", aLink.getBundle());
      }
      // check bundle against schema
      if (!bundle.getSchema().equals(aLink.getSchema()))
      {
        // A real bundle must belong to the schema of the link.
        throw new RSException("illegal bundle[{{bundle}}] for schema[{{schema}}]")
          .code("rs.productionbundle-link.illegal-bundle")
          .add("schema", aLink.getSchema())
          .add("bundle", aLink.getBundle());
      }
      // check if the bundle is active
      this.checkActiveProductionBundle(bundle);
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Validates a productionbundle-link BEFORE updating.
   * 
   * @param aLink the productionbundle-link to validate
   * @param aIsChangedSchema is the schema references changed?
   * @param aIsChangedBundle is the bundle references changed?
   * 
   * @throws Exception if we have an invalid productionbundle-link
   */
  private void validateBeforeUpdate(RSProductionBundleLink aLink, boolean aIsChangedSchema, boolean aIsChangedBundle) throws Exception
  {
    validate(aLink);
    
    // check if schema exists
    RSSchema schema = schemaService.getByID(aLink.getSchema());
    // Existence of the schema is checked on every update, changed or not.
    if (schema == null)
    {
      throw new RSUnknownEntityException("schema", aLink.getSchema());
    }
    // check if the schema is active
    if (aIsChangedSchema)
    {
      // Only a changed reference must be active; a link whose unchanged schema has since become
      // inactive can still be updated.
      checkActiveSchema(schema);
    }
    
    // check if the bundle exists
    if (aLink.getBundle() != null && 
        !aLink.getBundle().equalsIgnoreCase("TEST") &&
        !aLink.getBundle().equalsIgnoreCase("PRODUCTION"))
    {
      RSProductionBundle bundle = productionBundleService.getByID(aLink.getBundle());
      if (bundle == null)
      {
        throw new RSUnknownEntityException("bundle", aLink.getBundle());
      }
      // check bundle against schema
      if (!bundle.getSchema().equals(aLink.getSchema()))
      {
        // The bundle-schema match is checked on every update, even when neither reference changed.
        throw new RSException("illegal bundle[{{bundle}}] for schema[{{schema}}]")
          .code("rs.productionbundle-link.illegal-bundle")
          .add("schema", aLink.getSchema())
          .add("bundle", aLink.getBundle());
      }
      // check if the bundle is active
      if (aIsChangedBundle)
      {
        // As with the schema, an unchanged bundle that has become inactive still passes.
        this.checkActiveProductionBundle(bundle);
      }
    }
  }

  // ------------------------------------------------------------------------
  /**
   * Validates a productionbundle-link BEFORE create or updating.
   * 
   * @param aLink the productionbundle-link to validate
   * 
   * @throws Exception if we have an invalid productionbundle-link
   */
  private void validate(RSProductionBundleLink aLink) throws Exception
  {
    // Guards direct calls; create and update already reject null before getting here.
    if (aLink == null)
    {
      throw new RSException("illegal null-productionbundle-link").code("rs.productionbundle-link.invalid");
    }

    // check name
    if (aLink.getName() == null || aLink.getName().length() == 0)
    {
      // Null and "" are both rejected as empty.
      throw new RSException("name is empty").code("rs.productionbundle-link.empty-name");
    }

    // check length
    if (aLink.getName() != null && aLink.getName().length() > NAME_MAX_LENGTH)
    {
      throw new RSException("production-bundle-link name[{{name}}] too long -> max[{{length}}]")
          .code("rs.productionbundle-link.invalid.too-long-name").add("name", aLink.getName()).add("length",
              String.valueOf(NAME_MAX_LENGTH));
    }
    // A null description is allowed; only its length is limited.
    if (aLink.getDescription() != null && aLink.getDescription().length() > DESCRIPTION_MAX_LENGTH)
    {
      throw new RSException("production-bundle-link description[{{description}}] too long -> max[{{length}}]")
          .code("rs.productionbundle-link.invalid.too-long-description").add(
              "description",
              new StringBuilder(aLink.getDescription().substring(0, NAME_MAX_LENGTH)).append("...").toString()).add(
              "length", String.valueOf(DESCRIPTION_MAX_LENGTH));
    }

    // check whitespaces
    ValidationUtil.validateNoWhitespaceCharacters(aLink.getName());
    // Both name and description pass the same check in ValidationUtil, which decides what counts
    // as a rejected character.
    ValidationUtil.validateNoWhitespaceCharacters(aLink.getDescription());
  }

  // ------------------------------------------------------------------------
  /**
   * Getting an exclusive pessimistic lock.
   * 
   * @throws RSException if an error occurs
   */
  public void getExclusiveLock() throws RSException
  {
    // Takes the same lock that create, update and delete take first, so a caller can hold it
    // across its own steps in the surrounding transaction.
    try
    {
      productionBundleLinkDAO.getExclusiveLock();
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

  // ------------------------------------------------------------------------
  /**
   * For spring
   */
  public void setSystemService(SystemService aSystemService)
  {
    systemService = aSystemService;
  }

  // ------------------------------------------------------------------------
  /**
   * For spring
   */
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
  {
    txManager = aTxManager;
  }

  // ------------------------------------------------------------------------
  /**
   * For spring
   */
  public void setProductionBundleLinkDAO(ProductionBundleLinkDAO aProductionBundleLinkDAO)
  {
    productionBundleLinkDAO = aProductionBundleLinkDAO;
  }

  // ------------------------------------------------------------------------
  /**
   * For spring
   */
  public void setSchemaService(SchemaService aSchemaService)
  {
    schemaService = aSchemaService;
  }

  // ------------------------------------------------------------------------
  /**
   * For spring
   */
  public void setProtocolWriter(ProtocolWriter aProtocolWriter)
  {
    protocolWriter = aProtocolWriter;
  }

  // ------------------------------------------------------------------------
  /**
   * For Spring
   */
  public void setProductionBundleService(ProductionBundleService aProductionBundleService)
  {
    productionBundleService = aProductionBundleService;
  }

}
