/*
 * Maps workspace objects of type T to rows of one MySQL table, whose name a subclass supplies
 * through getTable along with the row mapper that turns rows back into objects. Every statement
 * resolves that name with getTableName and runs through the shared JDBC template, so the columns
 * used here must match the structure checked in validateTableStructure. Lookups by ID, or by name
 * and workspace, return at most one object, while the workspace queries return lists filtered by
 * lifecycle phase. Locking goes through systemDAO, keyed by the same resolved table name.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;

import java.sql.Types;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * This class is the MySQL-implementation of the {@link WorkspaceObjectDAO}-interface.
 * The table structure itself (especially the table name) is not known for this DAO-implementation since
 * generic subclasses can configure this.
 *
 * @param <T> the type of object which can be handled by this workspace-object DAO
 */
public abstract class MySQLWorkspaceObjectDAO<T extends RSWorkspaceObject> extends MySQLLockableDAO implements WorkspaceObjectDAO<T> {

    /**
     * Returns the DB-specific row-mapper
     *
     * @return the row-mapper
     */
    abstract protected WorkspaceObjectRowMapper<T> getRowMapper();
    
    /**
     * Returns the table-name of the object DAO
     *
     * @return the table-name
     */
    abstract protected String getTable();

    /**
     * Checks if the table structure is OK
     * 
     * @throws Exception in case of some exception during validation
     */
    @Override
    protected void validateTableStructure( )
        throws Exception
        {
        // After the schema and table names, the arguments come in pairs of column name and
        // expected column type. These eleven columns are the ones insert and update write, so a
        // new column must be added here, in both statements and in the row mapper.
        validateTableStructure( 
                                toUpperCase(getSchema()), toUpperCase(getTable()), 
                                "ID", "CHAR", 
                                "CREATED", "TIMESTAMP", 
                                "UPDATED", "TIMESTAMP", 
                                "GENERATION", "BIGINT", 
                                "EDITION", "BIGINT", 
                                "LOCKS", "LONGBLOB", 
                                "WORKSPACE", "CHAR", 
                                "NAME", "CHAR", 
                                "PHASE", "CHAR",
                                "DESCRIPTION", "TEXT", 
                                "PROPERTIES", "LONGBLOB"
                              );
        
        // ensure the lock-table structure
        systemDAO.ensureTableLockable( getTableName(getTable()) );
        
        }
    

    @Override
    public void delete( String aID  )
           throws Exception
        {
        // An ID with no matching row deletes nothing and raises no error, because the affected row
        // count is discarded.
        getTemplate().update("delete from " + getTableName(getTable()) + " where id=?", aID );
        }


    @Override
    public T selectByID( String aID )
           throws Exception
        {
        // Only the ID is bound as a parameter; the table name is concatenated into the SQL and so
        // comes only from getTable.
        List<T> result = getTemplate().query(
                "select * from " + getTableName(getTable()) + " where id=?",
                getRowMapper(),
                aID );
                
        // The ID is expected to be unique: two or more rows raise an unchecked exception instead
        // of one being picked, and no row yields null rather than an exception.
        if( result.size() > 1 )
            {
            throw new RuntimeException("multiple entries for request 'selectByID': " + aID );
            }
        else if( result.isEmpty() )
            {
            return null;
            }
        else
            {
            return result.get(0);
            }

        }

    @Override
    public T selectByNameAndWorkspace( String aName,
                                                   String aWorkspace )
           throws Exception
        {
        // Follows the same one-or-none rule as selectByID, applied to the pair of name and
        // workspace.
        List<T> result = getTemplate().query(
                "select * from " + getTableName(getTable()) + " where name=? and workspace=?",
                getRowMapper(),
                aName, aWorkspace );
                
        if( result.size() > 1 )
            {
            throw new RuntimeException("multiple entries for request 'selectByNameAndWorkspace': " + aName + ", " + aWorkspace );
            }
        else if( result.isEmpty() )
            {
            return null;
            }
        else
            {
            return result.get(0);
            }

        }

	@Override
    public List<T> selectByWorkspace( String aWorkspace )
           throws Exception
        {
        // Delegates with RSLifecyclePhase.ALL_PHASES, so the only filter left in effect is the
        // workspace.
        return selectByWorkspaceAndPhases( aWorkspace, RSLifecyclePhase.ALL_PHASES );
        }
        
    @Override
    public List<T> selectByWorkspaceAndPhases( String aWorkspace, Set<RSLifecyclePhase> aPhases )
           throws Exception
        {        
        // JDBCUtil builds the phase condition from the template and the given phases, with "false"
        // passed alongside. The bound values are the workspace first, then the string forms of the
        // phases, so their order must follow the placeholders in the SQL.
        List<T> result = getTemplate().query(
                "select * from " + getTableName(getTable()) + " where workspace=? and " + JDBCUtil.compileCollectionTemplateToPlaceholders( "phase in ({{}})", "false", aPhases ),
                getRowMapper(),
                CoreUtil.toFlatObjectArray( true, aWorkspace, CoreUtil.toStringElements(aPhases)) );
        
        return result;                 
        }
        
    @Override
    public void insert( T aT )
           throws Exception
        {
        // A null object is refused with a checked exception before any SQL runs.
        if( aT == null)
            {
            throw new Exception("illegal null-workspace-object");
            }
        
        // Values are bound in the order of the column list, which puts description before phase.
        // Locks and properties are converted with toByteArray and bound as BLOB, and the phase is
        // stored as its toString text.
        getTemplate().update(
                "insert into " + getTableName(getTable()) + " (id, created, updated, generation, edition, locks, workspace, name, description, phase, properties) values(?,?,?,?,?,?,?,?,?,?,?)",
                aT.getID(), 
                aT.getCreated(), 
                aT.getUpdated(), 
                aT.getGeneration(), 
                aT.getEdition(), 
                new SqlParameterValue(Types.BLOB, toByteArray(aT.getLocks())), 
                aT.getWorkspace(), 
                aT.getName(),
                aT.getDescription(),
                aT.getPhase().toString(), 
                new SqlParameterValue(Types.BLOB, toByteArray(aT.getProperties())) );
        }
    
        @Override
    public void update( T aT )
           throws Exception
        {
        if( aT == null)
            {
            throw new Exception("illegal null-workspace-object");
            }
        // The ID is bound last because it fills the where clause. Every other column is
        // overwritten, so the object must carry its complete state. An ID with no row changes
        // nothing and raises no error.
        getTemplate().update(
                "update " + getTableName(getTable()) + " set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, phase=?, properties=? where id=?",
                aT.getCreated(), 
                aT.getUpdated(), 
                aT.getGeneration(), 
                aT.getEdition(), 
                new SqlParameterValue(Types.BLOB, toByteArray(aT.getLocks())), 
                aT.getWorkspace(), 
                aT.getName(),
                aT.getDescription(),
                aT.getPhase().toString(), 
                new SqlParameterValue(Types.BLOB, toByteArray(aT.getProperties())),
                aT.getID() );
        }
    
    @Override
    public void getExclusiveLock()
            throws Exception
        {
        // Locks the same resolved table name that validateTableStructure registered with
        // ensureTableLockable.
        systemDAO.getExclusiveLock( getTableName(getTable()) );
        }

    }
