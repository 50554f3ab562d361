/*
 * Serializable result of a query: the matched entries, a live flag and a LiveQueryId handle.
 * Entries can only be supplied through the protected constructor, because there is no setter.
 */
package com.welreren.oms.invoker.service.query;

import com.welreren.oms.invoker.service.query.live.LiveQueryId;

import java.io.Serializable;
import java.util.List;

public class QueryResponse<EntryType> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean live;
    private List<EntryType> entries;
    private LiveQueryId liveQuery;

    /**
     * Leaves the entries null; the live flag and LiveQueryId stay unset until their setters are
     * called.
     */
    public QueryResponse()
    {
    }

    protected QueryResponse(final List<EntryType> aEntries)
    {
        entries = aEntries;
    }

    public boolean isLive()
    {
        return live;
    }

    public void setLive(final boolean aLive)
    {
        live = aLive;
    }

    public List<EntryType> getEntries()
    {
        return entries;
    }

    public LiveQueryId getLiveQuery()
    {
        return liveQuery;
    }

    public void setLiveQuery(final LiveQueryId aLiveQuery)
    {
        liveQuery = aLiveQuery;
    }
}
