/*
 * Reads and writes rows of the rs_storage_item table through the inherited JDBC template. It
 * supports lookup by id (plain or with a row lock), listing all ids, finding uncommitted items
 * past their expiry, insert, full-row update, delete and a table-wide exclusive lock. Rows are
 * mapped by one shared StorageItemRowMapper, while locks and properties are serialised to BLOBs
 * with toByteArray on write. Database locks last only for the current transaction, so the locking
 * calls belong inside one.
 */
package de.welreren.rs.storage.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.dao.jdbc.StorageItemRowMapper;
import de.welreren.rs.storage.service.StorageItemDAO;

import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

@SuppressWarnings( "unchecked" )
public class DerbyStorageItemDAO 
	extends AbstractJdbcDAO
	implements StorageItemDAO 
{
	//
	// members
	//
	private static final StorageItemRowMapper STORAGE_ITEM_ROW_MAPPER = new StorageItemRowMapper( );
	private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper( );
	/**
	 * Base table name; statements qualify it through getTableName, and validation uppercases it
	 * because Derby keeps unquoted identifiers in upper case.
	 */
	private static final String STORAGE_ITEM_TABLE_NAME = "rs_storage_item";
	//
	// interaction
	//
	@Override
	protected void validateTableStructure( ) throws Exception {
		// Name and type pairs for the ten columns that insert and update write; a new column must
		// be added to all three lists.
		validateTableStructure( toUpperCase( getSchema() ), toUpperCase( STORAGE_ITEM_TABLE_NAME), "ID", "CHAR", "CREATED", "TIMESTAMP", "UPDATED", "TIMESTAMP", "GENERATION", "BIGINT", "EDITION", "BIGINT", "LOCKS", "BLOB", "BUCKET", "CHAR", "EXPIRES", "TIMESTAMP", "STATUS", "CHAR", "PROPERTIES", "BLOB" );
	}

	public void delete( String aID ) throws Exception {
		// An unknown id deletes zero rows and raises nothing, since the row count is ignored.
		getTemplate().update( new StringBuilder( "delete from " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " where id=?" ).toString(), aID );
	}

	public StorageItem selectByID( String aID ) throws Exception {
		// Returns null for an unknown id and fails with a RuntimeException if the id matches more
		// than one row.
		List<StorageItem> items = getTemplate().query( new StringBuilder( "select * from " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " where id=?" ).toString(), STORAGE_ITEM_ROW_MAPPER, aID ); 
		if( items.size() > 1 ) {
			throw new RuntimeException( new StringBuilder( "multiple entries for request 'selectByID': ").append( aID ).toString() );
		}
		if( items.isEmpty() )
			return null;
		else
			return items.get( 0 );
	}

	/**
	 * select all storage items
	 * 
	 * @return - ids of selected storage items
	 */
	public List<String> selectAll() throws Exception {
		return getTemplate().query( new StringBuilder( "select id from " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).toString(), ID_ROW_MAPPER, new Object[0] );
	}
	
	/**
	 * select for update the storage items according to the given aID
	 * 
	 * @param aID
	 *            - id for selecting a storage item
	 * @return - selected storage item
	 * @throws Exception
	 */
	public StorageItem selectByIDForUpdate( String aID ) throws Exception {
		// Same as selectByID, but "for update" also locks the matched row until the transaction
		// ends.
		List<StorageItem> items = getTemplate().query( new StringBuilder( "select * from " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " where id=? for update" ).toString(), STORAGE_ITEM_ROW_MAPPER, aID ); 
		if( items.size() > 1 ) {
			throw new RuntimeException( new StringBuilder( "multiple entries for request 'selectByID': ").append( aID ).toString() );
		}
		if( items.isEmpty() )
			return null;
		else
			return items.get( 0 );
	}

	 
	/**
	 * select all (not only for update) not committed storage items expired by now
	 * 
	 * @return - the selected storage items
	 */
	@Override
	public List<StorageItem> selectByNotCommittedExpired( ) throws Exception {
		// The cutoff is the JVM clock at call time. A row that expired one second ago with any
		// status but COMMITTED is returned. SQL comparison rules leave out rows whose expires or
		// status is null.
		List<StorageItem> items = getTemplate().query( new StringBuilder( "select * from " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " where expires<? and status!='COMMITTED'" ).toString(), STORAGE_ITEM_ROW_MAPPER, new Date( ) ); 
		return items;
	}

	public void insert( StorageItem aItem ) throws Exception {
		if( aItem == null ) throw new Exception( "no storage item provided" ); 
		
		// Status goes in as its enum name so the row mapper can restore it with valueOf; locks and
		// properties are bound as typed BLOB parameters.
		getTemplate().update( new StringBuilder( "insert into " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " (id, created, updated, generation, edition, locks, bucket, expires, status, properties) values(?,?,?,?,?,?,?,?,?,?)" ).toString(), 
							aItem.getID(), 
							aItem.getCreated(), 
							aItem.getUpdated(), 
							aItem.getGeneration(), 
							aItem.getEdition(),
							new SqlParameterValue( Types.BLOB, toByteArray( aItem.getLocks() ) ),
							aItem.getBucket(),
							aItem.getExpires(),
							aItem.getStatus() == null ? null : aItem.getStatus().toString(),
							new SqlParameterValue( Types.BLOB, toByteArray( aItem.getProperties()))
		);
	}

	public void update( StorageItem aItem ) throws Exception {
		if( aItem == null ) throw new Exception( "no storage item provided" );
		
		// Overwrites every column, created included. The id is bound last to match the where
		// clause, and an unknown id updates zero rows silently.
		getTemplate().update( new StringBuilder( "update " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " set created=?, updated=?, generation=?, edition=?, locks=?, bucket=?, expires=?, status=?, properties=? where id=?" ).toString(), 
							aItem.getCreated(), 
							aItem.getUpdated(), 
							aItem.getGeneration(), 
							aItem.getEdition(),
							new SqlParameterValue( Types.BLOB, toByteArray( aItem.getLocks() ) ), 
							aItem.getBucket(),
							aItem.getExpires(),
							aItem.getStatus() == null ? null : aItem.getStatus().toString(),
							new SqlParameterValue( Types.BLOB, toByteArray( aItem.getProperties()) ), 
							aItem.getID()
		);
	}

	public void getExclusiveLock( ) throws Exception {
		int cnt = getTemplate().update( new StringBuilder( "lock table " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " in exclusive mode" ).toString(), new Object[0] );
		// A failing lock statement already raises from the template; the count check adds an
		// explicit error for a negative result.
		if( cnt < 0 ) throw new Exception( "can't get exclusive lock" );
	}

}
