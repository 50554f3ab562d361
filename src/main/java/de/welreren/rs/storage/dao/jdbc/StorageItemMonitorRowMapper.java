/*
 * Maps a result row to a StorageItemMonitor: the base RSEntityRowMapper fills the common fields,
 * then the links BLOB is deserialised into the monitor's link set.
 */
package de.welreren.rs.storage.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.storage.api.StorageItemMonitor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class StorageItemMonitorRowMapper 
	extends RSEntityRowMapper<StorageItemMonitor> 
{

	/**
	 * Supplies the empty monitor, since the generic base cannot construct its type parameter by
	 * itself.
	 */
	protected StorageItemMonitor createInstance( ResultSet aResultSet ) throws SQLException {
		//
		// just for type reasons - class can be determined only via generic and
		// not via class-typing ..
		//
		return new StorageItemMonitor( );
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public StorageItemMonitor mapRow( ResultSet aResultSet, int aRow ) throws SQLException {
		StorageItemMonitor entry = super.mapRow( aResultSet, aRow ); 
		//
		// map links ..
		//
		try {
			// The cast to Set is unchecked; any failure while reading or deserialising is
			// rewrapped as an SQLException about the links.
			Set<StorageItemMonitor.StorageItemLink> links = (Set<StorageItemMonitor.StorageItemLink>) AbstractJdbcDAO.fromByteArray( aResultSet.getBytes( "links" ) ); 
			entry.setLinks( links );
		} catch( Throwable t ) {
			throw new SQLException( "can not read links", t );
		}
		return entry;
	}
	

}
