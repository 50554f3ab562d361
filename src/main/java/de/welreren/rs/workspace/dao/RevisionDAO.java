/*
 * Declares the revision lookups a data-access implementation must offer beyond the inherited
 * generic entity operations, typed by the revision content T; every method may throw any checked
 * Exception.
 */
package de.welreren.rs.workspace.dao;

import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionContent;
import de.welreren.rs.workspace.api.RSRevisionStatus;

import java.util.List;
import java.util.Set;

/**
 * DAO interface for RSRevision entities
 * @category DAO
 */
public interface RevisionDAO<T extends RSRevisionContent> extends EntityDAO<RSRevision<T>> {
	
	public List<RSRevision<T>> selectByDescriptor(String aDescriptor) throws Exception;
	
	public List<RSRevision<T>> selectByDescriptorAndPhases(String aDescriptor, Set<RSLifecyclePhase> aPhases) throws Exception;
	
	/**
	 * Only this lookup returns plain strings instead of revision objects.
	 */
	public List<String> selectByStatus(RSRevisionStatus aRevisionStatus) throws Exception;
	
	/**
	 * Returns one revision, not a list.
	 */
	public RSRevision<T> selectByVersionAndDescriptor(String aVersion, String aDescriptor) throws Exception;
}
