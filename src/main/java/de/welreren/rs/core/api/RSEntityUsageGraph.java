/*
 * Holds one non-null entity with an optional left and right tree rooted at it, and exposes only
 * each root's children. Both roots must hold an object equal to the entity. The child setters
 * always throw, so the trees come only from the constructor.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RSEntityUsageGraph<T extends RSEntity> implements Serializable 
{	
	private static final long serialVersionUID = 1L;

	private RSLinkedNode<T> left;
	private RSLinkedNode<T> right;
	private T object;
	
	// this is required by the serialization mechanism, but should not be used directly
	public RSEntityUsageGraph()
	{ }

	public RSEntityUsageGraph(T aObject, RSLinkedNode<T> aLeft, RSLinkedNode<T> aRight)
	{
		// Validating through setObject first makes a null entity fail with
		// IllegalArgumentException before aObject.equals would dereference it.
		setObject(aObject);

		if (aLeft != null && !aObject.equals(aLeft.getObject()))
		{
			throw new IllegalArgumentException("illegal object for left node");
		}
		if (aRight != null && !aObject.equals(aRight.getObject()))
		{
			throw new IllegalArgumentException("illegal object for right node");
		}
		
		left = aLeft;
		right = aRight;
	}
	
	public List<RSLinkedNode<? extends RSEntity>> getLeftChildren()
	{
		// A missing root yields a fresh empty list on each call, so additions to it are not kept.
		return left != null ? left.getChildren() : new ArrayList<>();
	}
	
	public List<RSLinkedNode<? extends RSEntity>> getRightChildren()
	{
		return right != null ? right.getChildren() : new ArrayList<>();
	}
	
	public void setLeftChildren(List<RSLinkedNode<? extends RSEntity>> aLeft) throws RSException
	{
		throw new RSException("This method is required for BlazeDS only and should not be invoked directly");
	}
	
	public void setRightChildren(List<RSLinkedNode<? extends RSEntity>> aRight) throws RSException
	{
		throw new RSException("This method is required for BlazeDS only and should not be invoked directly");
	}
	
	public T getObject()
	{
		return object;
	}
	
	public void setObject(T aObject)
	{
		if (aObject == null)
		{
			throw new IllegalArgumentException("object can not be null");
		}
		object = aObject;
	}
}
