/*
 * Maps a result row to a StorageItem: the base mapper fills the common fields, then bucket,
 * expires, status and the serialised properties are read from their own columns.
 */
package de.welreren.rs.storage.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class StorageItemRowMapper 
	extends RSEntityRowMapper<StorageItem> 
{

	protected StorageItem createInstance( ResultSet aResultSet ) throws SQLException {
		//
		// just for type reasons - class can be determined only via generic and
		// not via class-typing ..
		//
		return new StorageItem( );
	}
	
	public StorageItem mapRow( ResultSet aResultSet, int aRow ) throws SQLException {
		StorageItem entry = super.mapRow( aResultSet, aRow ); 
		String bucket = aResultSet.getString( "bucket" );
		// suppress null as bucket
		bucket = bucket == null ? "" : bucket.trim();
		entry.setBucket( bucket );
		entry.setExpires( aResultSet.getTimestamp( "expires" ) );
		// Status is trimmed for the same padding before valueOf; a null or unknown status throws
		// here, outside the SQLException wrapping below.
		entry.setStatus( StorageItemStatus.valueOf( aResultSet.getString( "status" ).trim() ) );
		//
		// map properties ..
		//
		Properties properties = null;
		try {
			properties = (Properties) AbstractJdbcDAO.fromByteArray( aResultSet.getBytes( "properties" ) );
			// A null deserialisation result becomes an empty Properties, so callers never receive
			// null properties.
			if( properties == null ) properties = new Properties();
		} catch( Throwable t ) {
			throw new SQLException( "can not read properties", t );
		}
		entry.setProperties( properties );
		return entry;
	}

}
