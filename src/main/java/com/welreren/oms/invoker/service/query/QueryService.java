/*
 * Runs any QueryRequest and returns its QueryResponse, both raw-typed.
 */
package com.welreren.oms.invoker.service.query;

public interface QueryService
{
    QueryResponse query(final QueryRequest aQueryRequest);
}
