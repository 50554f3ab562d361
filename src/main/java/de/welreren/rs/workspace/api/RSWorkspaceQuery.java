/*
 * Serializable search criteria: a query string and an int limit. Each can be set plainly or
 * through a fluent twin that returns this.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * Search for workspaces by name, at most limit of them.
 */
public class RSWorkspaceQuery implements Serializable {
    public static final long serialVersionUID = 1L;

    private String query;
    /**
     * Stays 0 when never set; this class gives no meaning to 0 or to negative values.
     */
    private int limit;

    public String getQuery() {
        return query;
    }

    public void setQuery(String aQuery) {
        query = aQuery;
    }

    public RSWorkspaceQuery query(String aQuery) {
        setQuery(aQuery);
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int aLimit) {
        limit = aLimit;
    }

    public RSWorkspaceQuery limit(int aLimit) {
        setLimit(aLimit);
        return this;
    }
}
