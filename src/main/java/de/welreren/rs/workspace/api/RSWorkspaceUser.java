/*
 * A serializable pairing of an RSUser with a list of workspaces.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.auth.api.RSUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user with the workspaces the user may enter.
 */
public class RSWorkspaceUser implements Serializable {
    public static final long serialVersionUID = 1L;

    private RSUser user;
    private List<RSWorkspace> workspaces;

    public RSUser getUser() {
        return user;
    }

    public void setUser(RSUser aUser) {
        user = aUser;
    }

    /**
     * Creates an empty ArrayList on first read and keeps it, so callers never get null and can
     * append workspaces directly.
     */
    public List<RSWorkspace> getWorkspaces() {
        if (workspaces == null) {
            workspaces = new ArrayList<RSWorkspace>();
        }
        return workspaces;
    }

    public void setWorkspaces(List<RSWorkspace> aWorkspaces) {
        workspaces = aWorkspaces;
    }
}
