package de.welreren.rs.storage.api.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.storage.api.StorageItemMonitor;

import java.util.Map;
import java.util.Set;

/**
 * defines the storage monitor service
 * 
 */
public interface StorageItemMonitorService {

	/**
	 * protract all links @ the given aID
	 * 
	 * @param aID
	 * @throws RSException
	 */
	public void protract( String aID ) throws RSException;

	/**
	 * protract link aLinkID @ anID
	 * 
	 * @param anID
	 *            the id of storage item monitor to protract
	 * @param aLinkID
	 *            the id of storage item monitor's link to protract
	 * @throws RSException
	 */
	public void protract( String anID, String aLinkID ) throws RSException;

	/**
	 * protract all links listed in the given aLinks
	 * 
	 * @param aLinks
	 * @throws RSException
	 */
	public void protract( Map<String, Set<String>> aLinks ) throws RSException;

	/**
	 * add an storage item monitor for the given anID
	 * 
	 * @param anID
	 * @throws RSException
	 */
	public void add( String anID ) throws RSException;

	/**
	 * returns the storage item monitor for the given anID
	 * 
	 * @param anID
	 * @return the storage item monitor
	 * @throws RSException
	 */
	public StorageItemMonitor getByID( String anID ) throws RSException;

	/**
	 * deletes the storage item monitor for the given anID
	 * 
	 * @param anID
	 *            - id of storage item monitor to delete
	 * @throws RSException
	 */
	public void delete( String anID ) throws RSException;
}
