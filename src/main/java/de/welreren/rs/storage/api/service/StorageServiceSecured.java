/*
 * Restates all nine StorageService methods with Spring Security's @Secured("ROLE_RS_MANAGER").
 * Where method security is enabled and callers go through this interface, each call needs that
 * role. The signatures match the parent exactly, so one implementation serves both interfaces.
 */
package de.welreren.rs.storage.api.service;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.util.Properties;

import org.springframework.security.access.annotation.Secured;

public interface StorageServiceSecured extends StorageService {

	/**
	 * Each override adds only the role check; a changed signature here would declare a new,
	 * unsecured-by-inheritance method instead of securing the inherited one.
	 */
	@Secured( "ROLE_RS_MANAGER" )
	public StorageItem allocate( StorageItemAllocateHint aHint ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public StorageItem protract( String aID ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public StorageItem commit( String aID, Properties aProperties ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public void rollback( String aID ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public StorageItem update( StorageItem aItem ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public StorageItem getByID( final String aID ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public void delete( String aID ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public StorageItemStatus getStatus( final String aID ) throws RSStorageException;

	@Secured( "ROLE_RS_MANAGER" )
	public void setTransferStatus( final String aID, final StorageItemStatus aStatus, Properties aProperties ) throws RSStorageException;

}
