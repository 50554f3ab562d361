/*
 * Children may hold any RSEntity subtype, so one tree can mix entity types; the type parameter
 * fixes only this node's own object. Nodes keep no link to a parent.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable graph node holding an object and multiple children.
 *
 * @param <T> the node type
 */
public class RSLinkedNode<T extends RSEntity> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<RSLinkedNode<? extends RSEntity>> children;
	private T object;

	public RSLinkedNode()
	{	}

	public RSLinkedNode(T aObject, List<RSLinkedNode<? extends RSEntity>> aChildren)
	{
		object = aObject;
		// Stores the given list itself, so later changes to that list show in the node; a null
		// list is replaced lazily by getChildren.
		children = aChildren;
	}

	public List<RSLinkedNode<? extends RSEntity>> getChildren()
	{
		if (children == null)
		{
			children = new ArrayList<>();
		}
		return children;
	}

	public void setChildren(List<RSLinkedNode<? extends RSEntity>> aChildren)
	{
		children = aChildren;
	}

	public T getObject()
	{
		return object;
	}

	public void setObject(T aObject)
	{
		object = aObject;
	}

	public RSLinkedNode<T> addChild(RSLinkedNode<? extends RSEntity> aNode)
	{
		getChildren().add(aNode);
		return this;
	}
}
