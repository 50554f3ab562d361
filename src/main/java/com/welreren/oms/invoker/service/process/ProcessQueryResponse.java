/*
 * QueryResponse typed to Process; the public constructor leaves the entries unset, and the
 * protected one takes the list to return.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.query.QueryResponse;

import java.io.Serializable;
import java.util.List;

public class ProcessQueryResponse extends QueryResponse<Process> implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ProcessQueryResponse()
    {
    }

    protected ProcessQueryResponse(final List<Process> aEntries)
    {
        super(aEntries);
    }
}
