/*
 * Serializable base bean identified only by its id, carrying creation and update dates, two
 * counters and a lazily created lock list. init zeroes both counters and stamps both dates. Each
 * touch then raises generation, and raises edition only when asked, and refreshes the update date.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The most simple serializable entity bean with id, timestamps, generation, edition and locks.
 */
public class RSEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String id;
	private Date created;
	private Date updated;
	/**
	 * Incremented by every touch call, whether or not the edition also changes.
	 */
	private long generation;
	/**
	 * Incremented only by touch(true); touch(false) leaves it unchanged.
	 */
	private long edition;
	private List<String> locks;
	
	public String getID()
	{
		return id;
	}
	
	public void setID(String aID)
	{
		id = aID;
	}
	
	public Date getCreated()
	{
		return created;
	}
	
	public void setCreated(Date aCreated)
	{
		created = aCreated;
	}
	
	/**
	 * Milliseconds from aDate to now; a null date counts as the epoch, so the result is then the
	 * current time in milliseconds.
	 */
	public long getTimeDelta(Date aDate)
	{
		return aDate != null ? System.currentTimeMillis() - aDate.getTime() : System.currentTimeMillis();
	}
	
	public Date getUpdated()
	{
		return updated;
	}
	
	public void setUpdated(Date aUpdated)
	{
		updated = aUpdated;
	}
	
	public long getGeneration()
	{
		return generation;
	}
	
	public void setGeneration(long aGeneration)
	{
		generation = aGeneration;
	}
	
	public long getEdition()
	{
		return edition;
	}
	
	public void setEdition(long aEdition)
	{
		edition = aEdition;
	}
	
	public void addLock(String aLock)
	{
		getLocks().add(aLock);
	}
	
	public List<String> getLocks()
	{
		// Creating the list on first access keeps addLock from seeing null, even after
		// setLocks(null).
		if (locks == null)
		{
			locks = new ArrayList<>();
		}
		return locks;
	}
	
	public void setLocks(List<String> aLocks)
	{
		locks = aLocks;
	}
	
	public void init()
	{
		generation = 0;
		edition = 0;
		created = new Date();
		updated = new Date();
	}
	
	public void touch()
	{
		touch(true);
	}
	
	public void touch(boolean aEditionUpdate)
	{
		generation++;
		updated = new Date();
		if (aEditionUpdate)
		{
			edition++;
		}
	}
	
	@Override
	public String toString()
	{
		return getID();
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only id contributes, in line with equals; a null id gives 31 * 1 + 0 = 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check: a subclass instance never equals an RSEntity with the same id.
		if (getClass() != obj.getClass())
			return false;
		RSEntity other = (RSEntity) obj;
		if (id == null)
		{
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
