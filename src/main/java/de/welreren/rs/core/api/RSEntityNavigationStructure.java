/*
 * Holds one entity with up to three trees rooted at it: txform, library and schema. The
 * constructor rejects a null entity and any given root whose object is not equal, by id, to that
 * entity. Getters expose each root's children rather than the root. Every setter throws, so
 * content comes only from the constructor.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RSEntityNavigationStructure<T extends RSEntity> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RSLinkedNode<T> txformRoot;
	private RSLinkedNode<T> libraryRoot;
	private RSLinkedNode<T> schemaRoot;
	private T object;

	// this is required by the serialization mechanism, but should not be used directly
	public RSEntityNavigationStructure()
	{	}

	/**
	 * A root may be null; a non-null root holding another object raises IllegalArgumentException
	 * before any root field is set.
	 */
	public RSEntityNavigationStructure(T aObject, RSLinkedNode<T> aTXFormRoot, RSLinkedNode<T> aLibraryRoot, RSLinkedNode<T> aSchemaRoot)
	{
		if (aObject == null)
		{
			throw new IllegalArgumentException("object can not be null");
		}
		object = aObject;

		if (aTXFormRoot != null && !aObject.equals(aTXFormRoot.getObject()))
		{
			throw new IllegalArgumentException("illegal object for txform root");
		}
		if (aLibraryRoot != null && !aObject.equals(aLibraryRoot.getObject()))
		{
			throw new IllegalArgumentException("illegal object for library root");
		}
		if (aSchemaRoot != null && !aObject.equals(aSchemaRoot.getObject()))
		{
			throw new IllegalArgumentException("illegal object for schema root");
		}

		txformRoot = aTXFormRoot;
		libraryRoot = aLibraryRoot;
		schemaRoot = aSchemaRoot;
	}

	public List<RSLinkedNode<? extends RSEntity>> getTXFormNodes()
	{
		// Returns the root's own children list, so changes to it alter the tree; without a root a
		// new empty list comes back on each call and changes to it are lost.
		return txformRoot != null ? txformRoot.getChildren() : new ArrayList<>();
	}

	public List<RSLinkedNode<? extends RSEntity>> getLibraryNodes()
	{
		return libraryRoot != null ? libraryRoot.getChildren() : new ArrayList<>();
	}
	
	public List<RSLinkedNode<? extends RSEntity>> getSchemaNodes()
	{
		return schemaRoot != null ? schemaRoot.getChildren() : new ArrayList<>();
	}

	public T getObject()
	{
		return object;
	}

	/**
	 * Always throws RSException; trees can only be supplied through the constructor.
	 */
	public void setTXFormNodes(List<RSLinkedNode<? extends RSEntity>> aNodes) throws RSException
	{
		throw new RSException("This method is required for BlazeDS only and should not be invoked directly");
	}

	public void setLibraryNodes(List<RSLinkedNode<? extends RSEntity>> aNodes) throws RSException
	{
		throw new RSException("This method is required for BlazeDS only and should not be invoked directly");
	}

	public void setSchemaNodes(List<RSLinkedNode<? extends RSEntity>> schemaNodes) throws RSException
	{
		throw new RSException("This method is required for BlazeDS only and should not be invoked directly");
	}

	/**
	 * Always throws as well, so the object is fixed at construction.
	 */
	public void setObject(T aObject) throws RSException
	{
		throw new RSException("This method is required for BlazeDS only and should not be invoked directly");
	}
}
