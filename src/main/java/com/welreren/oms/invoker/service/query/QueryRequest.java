/*
 * Base type for query requests: it carries a live flag and a name, and each subclass decides in
 * match whether a single entry belongs in the result.
 */
package com.welreren.oms.invoker.service.query;

import java.io.Serializable;

public abstract class QueryRequest<EntryType> implements Serializable
{
    private boolean live;
    private String name;

    public QueryRequest()
    {
    }

    public boolean isLive()
    {
        return live;
    }

    public void setLive(final boolean aLive)
    {
        live = aLive;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String aName)
    {
        name = aName;
    }

    /**
     * Called once per candidate entry; returning true keeps that entry.
     */
    public abstract boolean match(final EntryType aEntry);
}
