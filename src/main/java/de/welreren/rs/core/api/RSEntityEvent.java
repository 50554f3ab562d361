/*
 * Serializable event pairing a numeric kind with an entity and a property map that is never null,
 * which match queries.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;

public class RSEntityEvent<T extends RSEntity> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int CREATED = 0x010;
	public static final int UPDATED = 0x020;
	/**
	 * Equals 0x24, so LOCKS_UPDATED & UPDATED yields UPDATED.
	 */
	public static final int LOCKS_UPDATED = 0x04 | UPDATED;
	public static final int DELETED = 0x030; 
	
	public final int event;
	public final T entity;
	public final RSProperties properties;
	
	public RSEntityEvent(int aEvent, T aEntity, RSProperties aProperties)
	{
		event = aEvent;
		entity = aEntity;
		properties = aProperties != null ? aProperties : new RSProperties();
	}
	
	public boolean match(String aKey, Object aValue)
	{
		// A null aValue matches when the key is absent or maps to null.
		return aValue == null ? properties.get(aKey) == null : aValue.equals(properties.get(aKey));
	}
}
