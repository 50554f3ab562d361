/*
 * Children lists are created on first access, and both addChild and setChildren point each added
 * node's parent at this node.
 */
package de.welreren.rs.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable graph node which can have only one parent, but multiple children.
 *
 * @param <T> the node type
 */
public class RSNode<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RSNode<?> parent;
	private List<RSNode<?>> children;
	private T object;

	public RSNode<?> getParent()
	{
		return parent;
	}

	public void setParent(RSNode<?> aParent)
	{
		parent = aParent;
	}

	public List<RSNode<?>> getChildren()
	{
		if (children == null)
		{
			children = new ArrayList<>();
		}
		return children;
	}

	public void setChildren(List<RSNode<?>> aChildren)
	{
		if (aChildren != null)
		{
			for (RSNode<?> next : aChildren)
			{
				// Nodes in the replaced list keep their old parent reference; only the new
				// children are reparented.
				next.setParent(this);
			}
		}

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

	public RSNode<T> addChild(RSNode<?> aNode)
	{
		// The node stays in a previous parent's children, so it can be listed under two parents
		// while its parent field names only the last.
		aNode.setParent(this);
		getChildren().add(aNode);
		return this;
	}
}
