/*
 * Generic transactional create, read, update and delete service for workspace materials.
 * Subclasses supply createNewInstance and set materialName, which feeds error codes, the protocol
 * scope and log lines. Each write first takes the DAO's exclusive lock, copies the caller's fields
 * onto a new or loaded entity, validates it, stores it and writes a protocol record inside the
 * same transaction. The log line and the fireCreated, fireUpdated or fireDeleted notice run from
 * an afterCompletion callback that checks for commit, so a rolled-back write notifies nobody.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.material.MaterialService;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.util.List;
import java.util.Objects;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Methods without their own annotation run read-write at SERIALIZABLE and join a running
 * transaction. Listing RSException in rollbackFor makes every failure of a write roll back,
 * because the write methods wrap all other throwables into it.
 */
@Transactional(
               readOnly = false,
               propagation = Propagation.REQUIRED,
               isolation = Isolation.SERIALIZABLE,
               rollbackFor = { RSException.class })
public abstract class AbstractMaterialService<T extends RSWorkspaceMaterial> extends RSService<T> implements MaterialService<T>
{
  // Names of up to 100 characters pass validate. A name of 101 characters is rejected.
  private static final int MATERIAL_NAME_MAX_LENGTH = 100;
  // Descriptions of up to 8000 characters pass validate. Null descriptions skip this length check.
  private static final int DESCRIPTION_MAX_LENGTH   = 8000;

  protected MaterialDAO<T>                 materialDAO;
  private WorkspaceDAO                     workspaceDAO;
  protected SystemService                  systemService;
  protected AbstractPlatformTransactionManager txManager;
  protected ProtocolWriter protocolWriter;

  // Subclass constructors overwrite this value. With the default, error codes read
  // "rs.material.invalid" and the protocol scope is "MATERIAL".
  protected String materialName = "material";

  /*-----[ abstract methods ]--------------------------------------------------------------*/

  protected abstract T createNewInstance() throws Exception;

  protected RSProtocolRecord getProtocolRecord( T aMaterial, String aAction, String aMessage ) throws RSException
  {
    RSProtocolRecord record = new RSProtocolRecord();

    record.setAction( aAction );
    // The scope is the upper-cased material name. For example, "logical-supplement-material"
    // becomes "LOGICAL-SUPPLEMENT-MATERIAL".
    record.setScope( this.materialName.toUpperCase() );
    record.setObject( aMaterial.getID() );
    record.setWorkspace( aMaterial.getWorkspace() );
    record.setMessage( aMessage );

    return record;
  }
  
  protected RSProtocolRecord getProtocolRecord( T aMaterial, String aAction ) throws RSException
  {
    // Create, update and delete all record their action through this overload, so their records
    // carry a null message.
    return getProtocolRecord( aMaterial, aAction, null );
  }

  /*-----[ public methods ]----------------------------------------------------------------*/

  @Override
  public T create( T aMaterial ) throws RSException
  {
    try
    {
      // A null input is rejected before the lock is taken, so nothing is held when this exception
      // is thrown.
      if( aMaterial == null ) throw new RSException( "illegal null-material" ).code( "rs." + this.materialName + ".invalid" );
      // The lock is taken before any read, so the duplicate-name lookup in validateBeforeCreate
      // and the insert both run under it.
      this.materialDAO.getExclusiveLock();

      // A fresh instance is used, so the caller's ID and phase are never copied. The ID always
      // comes from getNextID and the phase is always ACTIVE.
      final T material = createNewInstance();

      material.init();
      material.setID( this.systemService.getNextID() );
      material.setWorkspace( aMaterial.getWorkspace() );
      material.setName( aMaterial.getName() );
      material.setDescription( aMaterial.getDescription() );
      material.setPhase( RSLifecyclePhase.ACTIVE );

      material.setPreviewLocator( aMaterial.getPreviewLocator() );
      material.setProperties( aMaterial.getProperties() );
      material.setDimension( aMaterial.getDimension() );
      material.setWeight( aMaterial.getWeight() );

      // Validation runs on the copied entity, after every field is set, so it checks exactly what
      // will be inserted.
      validateBeforeCreate( material );
      
      this.materialDAO.insert( material );
      this.protocolWriter.write( getProtocolRecord( material, "CREATE" ) );

      // log after sucessful commit
      this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
      // The manager is switched to synchronize on actual transactions just before this check. When
      // synchronization is not active, no callback is registered and neither the log line nor
      // fireCreated happens.
      if( TransactionSynchronizationManager.isSynchronizationActive() )
      {
        TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion( int aStatus )
          {
            // afterCompletion also runs after a rollback, so only the committed status leads to
            // logging and firing.
            if( aStatus == STATUS_COMMITTED )
            {
              // The material is captured through the final local variable, so the callback sees
              // the inserted entity with its new ID.
              AbstractMaterialService.this.log.info( AbstractMaterialService.this.materialName + "[" + material + "] created" );
              fireCreated( material );
            }
          }
        } );
      }

      return material;
    }
    catch( RSException e )
    {
      // An RSException is rethrown unchanged, which keeps its code and parameters. Any other
      // Throwable, including Errors, is wrapped with its message as the cause.
      throw e;
    }
    catch( Throwable t )
    {
      throw new RSException( t.getMessage(), t );
    }
  }

  @Override
  public T update( T aMaterial ) throws RSException
  {
    try
    {
      if( aMaterial == null ) throw new RSException( "illegal null-material" ).code( "rs." + this.materialName + ".invalid" );
      this.materialDAO.getExclusiveLock();

      // The stored entity is the one changed. The caller's object only supplies fields, and a null
      // field in it overwrites the stored value.
      final T loaded = this.materialDAO.selectByID( aMaterial.getID() );
      // An unknown ID raises RSUnknownEntityException, a different exception from the double-name
      // error below.
      if( loaded == null ) throw new RSUnknownEntityException( this.materialName, aMaterial.getID() );

      // A clash is checked only when the stored name is non-null and the name or the workspace
      // changes. Keeping both the name and the workspace skips the check.
      if( ( loaded.getName() != null )
          && ( !loaded.getName().equals( aMaterial.getName() ) || !Objects.equals( loaded.getWorkspace(), aMaterial.getWorkspace() ) )
          && ( this.materialDAO.selectByNameAndWorkspace( aMaterial.getName(), aMaterial.getWorkspace() ) != null ) )
      {
        // The placeholders {{name}} and {{workspace}} are filled from the add calls below.
        // validateBeforeCreate instead builds its message by concatenation and sets no code.
        RSException e = new RSException( this.materialName + " with name[{{name}}] already exists in workspace[{{workspace}}]" );
        e.code( "rs." + this.materialName + ".double-name" ).add( "name", aMaterial.getName() ).add( "workspace", aMaterial.getWorkspace() );
        throw e;
      }

      loaded.touch();
      // The ID and phase are not copied, so an update keeps the stored phase.
      loaded.setWorkspace( aMaterial.getWorkspace() );
      loaded.setName( aMaterial.getName() );
      loaded.setDescription( aMaterial.getDescription() );
      loaded.setPreviewLocator( aMaterial.getPreviewLocator() );
      loaded.setProperties( aMaterial.getProperties() );
      loaded.setDimension( aMaterial.getDimension() );
      loaded.setWeight( aMaterial.getWeight() );

      // validateBeforeUpdate adds no duplicate-name lookup. The clash check above is the only one
      // on this path.
      validateBeforeUpdate( loaded );
      
      this.materialDAO.update( loaded );
      this.protocolWriter.write( getProtocolRecord( loaded, "UPDATE" ) );

      // log after sucessful commit
      this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
      if( TransactionSynchronizationManager.isSynchronizationActive() )
      {
        TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter()
        {
          @Override
          public void afterCompletion( int aStatus )
          {
            if( aStatus == STATUS_COMMITTED )
            {
              AbstractMaterialService.this.log.info( AbstractMaterialService.this.materialName + "[" + loaded + "] updated" );
              fireUpdated( loaded );
            }
          }
        } );
      }

      return loaded;
    }
    catch( RSException e )
    {
      throw e;
    }
    catch( Throwable t )
    {
      throw new RSException( t.getMessage(), t );
    }
  }

  // The method-level annotation overrides the class level, so this read runs in a read-only
  // transaction.
  @Override
  @Transactional(
                 readOnly = true,
                 propagation = Propagation.REQUIRED,
                 isolation = Isolation.SERIALIZABLE,
                 rollbackFor = { RSException.class })
  public T getByID( String aID ) throws RSException
  {
    try
    {
      // The DAO result is returned as is. The test expects null for an ID with no material.
      return this.materialDAO.selectByID( aID );
    }
    catch( RSException e )
    {
      throw e;
    }
    catch( Throwable t )
    {
      throw new RSException( t.getMessage(), t );
    }
  }

  @Override
  @Transactional(
                 readOnly = true,
                 propagation = Propagation.REQUIRED,
                 isolation = Isolation.SERIALIZABLE,
                 rollbackFor = { RSException.class })
  public List<T> getByWorkspace( String aWorkspace ) throws RSException
  {
    try
    {
      return this.materialDAO.selectByWorkspace( aWorkspace );
    }
    catch( RSException e )
    {
      throw e;
    }
    catch( Throwable t )
    {
      throw new RSException( t.getMessage(), t );
    }
  }

  @Override
  public void delete( String aID ) throws RSException
  {
    try
    {
      // The lock is taken even for an unknown ID. In that case nothing is deleted, no protocol
      // record is written and no exception is thrown.
      this.materialDAO.getExclusiveLock();
      // The entity is read before deleting, so the protocol record and fireDeleted get its
      // workspace and data.
      final T material = this.materialDAO.selectByID( aID );

      if( material != null )
      {
        this.materialDAO.delete( aID );

        this.protocolWriter.write( getProtocolRecord( material, "DELETE" ) );

        // log after sucessful commit
        this.txManager.setTransactionSynchronization( AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION );
        if( TransactionSynchronizationManager.isSynchronizationActive() )
        {
          TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter()
          {
            @Override
            public void afterCompletion( int aStatus )
            {
              if( aStatus == STATUS_COMMITTED )
              {
                AbstractMaterialService.this.log.info( AbstractMaterialService.this.materialName + "[" + material + "] deleted" );
                fireDeleted( material );
              }
            }
          } );
        }
      }
    }
    catch( RSException e )
    {
      throw e;
    }
    catch( Throwable t )
    {
      throw new RSException( t.getMessage(), t );
    }
  }
  
  /*-----[ protected methods ]-------------------------------------------------------------*/

  protected void validateBeforeCreate( T aMaterial ) throws Exception
  {
    // The generic checks run first, so a missing workspace or a bad name is reported before any
    // duplicate-name lookup.
    validate( aMaterial );
    if( this.materialDAO.selectByNameAndWorkspace( aMaterial.getName(), aMaterial.getWorkspace() ) != null )
    {
      throw new RSException( this.materialName + " with name[" + aMaterial.getName() + "] already exists in workspace[" + aMaterial.getWorkspace() + "]" );
    }
  }
  
  protected void validateBeforeUpdate( T aMaterial ) throws Exception
  {
    validate( aMaterial );
  }
  
  // The checks run in this order and the first failing one throws. The order is null material,
  // unknown workspace, empty name, name length, description length, then whitespace checks on name
  // and description.
  protected void validate( T aMaterial ) throws Exception
  {
    if( aMaterial == null )
    {
      throw new RSException( "illegal null-material" ).code( "rs." + this.materialName + ".invalid" );
    }
    
    if( this.workspaceDAO.selectByID( aMaterial.getWorkspace() ) == null )
    {
      throw new RSUnknownEntityException( "workspace", aMaterial.getWorkspace() );
    }
    
    // Both a null name and "" give the empty-name code.
    if( ( aMaterial.getName() == null) || ( aMaterial.getName().length() == 0 ) )
    {
      throw new RSException( this.materialName + "-name is empty" ).code( "rs." + this.materialName + ".invalid.empty-name" );
    }

    if( ( aMaterial.getName() != null ) && ( aMaterial.getName().length() > MATERIAL_NAME_MAX_LENGTH ) )
    {
      throw new RSException( this.materialName + "-name[{{name}}] too long -> max[{{length}}]" )
                                                                                                .code( "rs." + this.materialName
                                                                                                       + ".invalid.too-long-name" )
                                                                                                .add( "name", aMaterial.getName() )
                                                                                                .add( "length", String.valueOf( MATERIAL_NAME_MAX_LENGTH ) );
    }

    if( ( aMaterial.getDescription() != null ) && ( aMaterial.getDescription().length() > DESCRIPTION_MAX_LENGTH ) )
    {
      // The description parameter holds only the first 100 characters plus "...". The substring is
      // within range because this branch needs a length above 8000.
      throw new RSException( this.materialName + " description[{{description}}] too long -> max[{{length}}]" )
                                                                                                              .code( "rs." + this.materialName
                                                                                                                     + ".invalid.too-long-description" )
                                                                                                              .add( "description",
                                                                                                                    aMaterial.getDescription()
                                                                                                                          .substring( 0, 100 ) + "..." )
                                                                                                              .add( "length",
                                                                                                                    String.valueOf( DESCRIPTION_MAX_LENGTH ) );
    }

    // These checks come last, so they only see a name that is non-empty and within length.
    ValidationUtil.validateNoWhitespaceCharacters( aMaterial.getName() );
    ValidationUtil.validateNoWhitespaceCharacters( aMaterial.getDescription() );
  }

  /*-----[ service injectors ]-------------------------------------------------------------*/

  public void setMaterialDAO( MaterialDAO<T> aMaterialDAO )
  {
    this.materialDAO = aMaterialDAO;
  }

  public void setWorkspaceDAO( WorkspaceDAO aWorkspaceDAO )
  {
    this.workspaceDAO = aWorkspaceDAO;
  }

  public void setSystemService( SystemService aSystemService )
  {
    this.systemService = aSystemService;
  }

  // create, update and delete use this manager to set the synchronization mode before they
  // register their commit callbacks.
  public void setTransactionManager( AbstractPlatformTransactionManager aTxManager )
  {
    this.txManager = aTxManager;
  }

  public void setProtocolWriter( ProtocolWriter aProtocolWriter )
  {
    this.protocolWriter = aProtocolWriter;
  }

}
