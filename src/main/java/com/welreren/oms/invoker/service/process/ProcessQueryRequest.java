/*
 * Selects processes by status: match accepts a Process only when its status is in the configured
 * set.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.query.QueryRequest;

import java.io.Serializable;
import java.util.Set;

public class ProcessQueryRequest extends QueryRequest<Process> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Set<ProcessStatus> statuses;

    public ProcessQueryRequest()
    {
    }

    public Set<ProcessStatus> getStatuses()
    {
        return statuses;
    }

    public void setStatuses(final Set<ProcessStatus> aStatuses)
    {
        statuses = aStatuses;
    }

    @Override
    public boolean match(final Process aEntry)
    {
        // statuses must be set before match runs, and an empty set matches nothing.
        return statuses.contains(aEntry.getStatus());
    }
}
