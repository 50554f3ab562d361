/*
 * Wraps one object together with a map of extra named values, filled through chained calls. add
 * ignores null values. addOnce calls its resolver only for a non-null id not yet present, so each
 * value is computed lazily and at most once while it resolves to non-null.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RSEntityRemote<T> implements Serializable 
{
	private static final long serialVersionUID = 1L;

	private T object;
	private Map<String, Object> map;
	
	public T getObject()
	{
		return object;
	}
	
	public void setObject(T aObject)
	{
		object = aObject;
	}
	
	public Map<String, Object> getMap()
	{
		if (map == null)
		{
			map = new HashMap<>();
		}
		return map;
	}
	
	public void setMap(Map<String, Object> aMap)
	{
		map = aMap;
	}
	
	public RSEntityRemote<T> add(String aID, Object aObject)
	{
		if (aObject != null)
		{
			getMap().put(aID, aObject);
		}
		return this;
	}
	
	/**
	 * If the resolver returns null nothing is stored, so a later addOnce with the same id calls
	 * the resolver again.
	 */
	public RSEntityRemote<T> addOnce(String aID, RSReferenceResolver<?> aResolver) throws RSException
	{
		if (aID != null && !contains(aID))
		{
			add(aID, aResolver.resolve());
		}
		return this;
	}	
	
	public Object get(String aID)
	{
		return getMap().get(aID);
	}
	
	public boolean contains(String aID)
	{
		return getMap().containsKey(aID);
	}
	
	public RSEntityRemote<T> remove(String aID)
	{
		getMap().remove(aID);
		return this;
	}	
	
	public static <T> RSEntityRemote<T> create(T aObject)
	{
		RSEntityRemote<T> entity = new RSEntityRemote<>();
		entity.setObject(aObject);
		return entity;
	}
}
