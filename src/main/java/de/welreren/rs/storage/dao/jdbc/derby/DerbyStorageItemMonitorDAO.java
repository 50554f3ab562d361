/*
 * Reads and writes rows of the rs_storage_item_monitor table through the inherited JDBC template.
 * It supports lookup by id, id listings, single and batched inserts and updates, delete, a bulk
 * touch and a table-wide exclusive lock. Locks and links are serialised to BLOBs on write and
 * restored by StorageItemMonitorRowMapper on read. selectByItemDifference returns storage item ids
 * that have no monitor row with the same id. selectByUpdated returns monitors last updated before
 * a given date, a timestamp that touchAll resets for every row at once.
 */
package de.welreren.rs.storage.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.storage.api.StorageItemMonitor;
import de.welreren.rs.storage.dao.jdbc.StorageItemMonitorRowMapper;
import de.welreren.rs.storage.service.StorageItemMonitorDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.SqlParameterValue;

@SuppressWarnings( "unchecked" )
public class DerbyStorageItemMonitorDAO 
	extends AbstractJdbcDAO
	implements StorageItemMonitorDAO 
{
	//
	// members
	//
	private final static StorageItemMonitorRowMapper STORAGE_ITEM_MONITOR_ROW_MAPPER = new StorageItemMonitorRowMapper( );
	private final static StringRowMapper ID_ROW_MAPPER = new StringRowMapper( );
	private final static String STORAGE_ITEM_MONITOR_TABLE_NAME = "rs_storage_item_monitor";
	/**
	 * Storage item table, read only by selectByItemDifference, which matches items to monitors by
	 * equal id.
	 */
	private final static String STORAGE_ITEM_TABLE_NAME = "rs_storage_item";
	//
	// interaction
	//
	@Override
	protected void validateTableStructure( ) throws Exception {
		// Name and type pairs for the seven columns written by both insert methods and both update
		// methods; keep all of them in step.
		validateTableStructure( toUpperCase( getSchema() ), toUpperCase( STORAGE_ITEM_MONITOR_TABLE_NAME ), "ID", "CHAR", "CREATED", "TIMESTAMP", "UPDATED", "TIMESTAMP", "GENERATION", "BIGINT", "EDITION", "BIGINT", "LOCKS", "BLOB", "LINKS", "BLOB" );
	}

	public void delete( String aID ) throws Exception {
		// Deleting an unknown id affects zero rows and raises nothing.
		getTemplate().update( new StringBuilder( "delete from " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " where id=?" ).toString(), aID );
	}

	public StorageItemMonitor selectByID( String aID ) throws Exception {
		// Returns null for an unknown id and throws a RuntimeException when more than one row has
		// that id.
		List<StorageItemMonitor> items = getTemplate().query( new StringBuilder( "select * from " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " where id=?" ).toString(), STORAGE_ITEM_MONITOR_ROW_MAPPER, aID );
		if( items.size() > 1 ) {
			throw new RuntimeException( new StringBuilder( "multiple entries for request 'selectByID': ").append( aID ).toString() );
		}
		if( items.isEmpty() )
			return null;
		else
			return items.get( 0 );
	}

	/**
	 * select all monitor items updated before the given aDate
	 * 
	 * @param aDate
	 * @return - ids of selected storage item monitors
	 */
	public List<String> selectByUpdated( Date aDate ) throws Exception {
		// The comparison is strict: with aDate at 10:00, a monitor updated at 09:59 is returned
		// and one updated at 10:00 is not.
		return getTemplate().query( new StringBuilder( "select id from " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " where updated<?" ).toString(), ID_ROW_MAPPER, aDate );
	}

	/**
	 * select all items not in use by storage monitor items
	 * 
	 * @return - ids of selected storage items
	 */
	public List<String> selectByItemDifference( ) throws Exception {
		// For example, items a, b and c with monitors a and c yield b; the subquery reads only the
		// monitor table's ids.
		return getTemplate().query( new StringBuilder( "select id from " ).append( getTableName( STORAGE_ITEM_TABLE_NAME ) ).append( " where id not in (select id from " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( ")" ).toString(), ID_ROW_MAPPER, new Object[0] );
	}

	/**
	 * select all storage item monitors
	 * 
	 * @return - ids of selected storage item monitors
	 */
	public List<String> selectAll() throws Exception {
		return getTemplate().query( new StringBuilder( "select id from " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).toString(), ID_ROW_MAPPER, new Object[0] );
	}

	public void insert( StorageItemMonitor aItemMonitor ) throws Exception {
		// Rejects null before any SQL is built.
		if( aItemMonitor == null ) throw new Exception( "illegal null-storage_item_monitor" );
		
		getTemplate().update( new StringBuilder( "insert into " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " (id, created, updated, generation, edition, locks, links) values(?,?,?,?,?,?,?)" ).toString(), 
							aItemMonitor.getID(), 
							aItemMonitor.getCreated(), 
							aItemMonitor.getUpdated(),
							aItemMonitor.getGeneration(), 
							aItemMonitor.getEdition(),
							new SqlParameterValue( Types.BLOB, toByteArray( aItemMonitor.getLocks() ) ),
							new SqlParameterValue( Types.BLOB, toByteArray( aItemMonitor.getLinks() ) )
		);
	}

	/**
	 * Only the map's values are written; each row takes its id from the monitor itself, so the
	 * keys play no part.
	 */
	public void insert( Map<String, StorageItemMonitor> aItems ) throws Exception {
		if( aItems == null ) throw new Exception( "illegal null-storage_item_monitors" );
		
		//
		// create batch sql
		//
		String sql = new StringBuilder( "insert into " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " (id, created, updated, generation, edition, locks, links) values(?,?,?,?,?,?,?)" ).toString();
		// One parameter array per monitor, all run as a single JDBC batch against the same
		// statement.
		List<Object[]> batch = new ArrayList<Object[]>( );
		for( StorageItemMonitor next : aItems.values() ) {
			// The order must follow the column list above: id first, then the timestamps, the
			// counters and the two BLOBs.
			Object[] values = {
					next.getID(), 
					next.getCreated(), 
					next.getUpdated(),
					next.getGeneration(), 
					next.getEdition(),
					new SqlParameterValue( Types.BLOB, toByteArray( next.getLocks() ) ),
					new SqlParameterValue( Types.BLOB, toByteArray( next.getLinks() ) )
			};
			//
			// add batch
			//
			batch.add( values );
		}
		
		//
		// persist as batch
		//
		getTemplate().batchUpdate( sql, batch );
	}

	public void update( StorageItemMonitor aItemMonitor ) throws Exception {
		if( aItemMonitor == null ) throw new Exception( "illegal null-storage_item_monitor" );
	
		// Replaces all columns, created included. The id is bound last for the where clause, and
		// an unknown id updates nothing.
		getTemplate().update( new StringBuilder( "update " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " set created=?, updated=?, generation=?, edition=?, locks=?, links=? where id=?" ).toString(), 
							aItemMonitor.getCreated(), 
							aItemMonitor.getUpdated(), 
							aItemMonitor.getGeneration(), 
							aItemMonitor.getEdition(),
							new SqlParameterValue( Types.BLOB, toByteArray( aItemMonitor.getLocks() ) ),
							new SqlParameterValue( Types.BLOB, toByteArray( aItemMonitor.getLinks() ) ),
							aItemMonitor.getID()
		);
	}

	public void update( Map<String, StorageItemMonitor> aItems ) throws Exception {
		if( aItems == null ) throw new Exception( "illegal null-storage_item_monitors" );
		
		//
		// create batch sql
		//
		String sql = new StringBuilder( "update " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " set created=?, updated=?, generation=?, edition=?, locks=?, links=? where id=?" ).toString();
		List<Object[]> batch = new ArrayList<Object[]>( );
		for( StorageItemMonitor next : aItems.values() ) {
			// Same order as the single update, with id last to bind the where clause; an id
			// missing from the table updates no row and raises nothing here.
			Object[] values = {
					next.getCreated(), 
					next.getUpdated(), 
					next.getGeneration(), 
					next.getEdition(),
					new SqlParameterValue( Types.BLOB, toByteArray( next.getLocks() ) ),
					new SqlParameterValue( Types.BLOB, toByteArray( next.getLinks() ) ),
					next.getID()
				};
			//
			// add batch
			//
			batch.add( values );
		}
		
		//
		// persist as batch
		//
		getTemplate().batchUpdate( sql, batch );
	}

	/**
	 * touches all storage item monitors.
	 */
	public void touchAll( ) throws Exception {
		// One statement for the whole table sets updated to now and raises both counters by one on
		// every row. For example, generation 4 and edition 7 become 5 and 8; locks and links stay
		// untouched.
		getTemplate().update( new StringBuilder( "update " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " set updated=?, generation=generation+1, edition=edition+1" ).toString(), new Date( ) );
	}

	public void getExclusiveLock( ) throws Exception {
		int cnt = getTemplate().update( new StringBuilder( "lock table " ).append( getTableName( STORAGE_ITEM_MONITOR_TABLE_NAME ) ).append( " in exclusive mode" ).toString(), new Object[0] );
		// A failing lock statement already raises from the template; this adds an explicit error
		// for a negative count.
		if( cnt < 0 ) throw new Exception( "can't get exclusive lock" );
	}

}
