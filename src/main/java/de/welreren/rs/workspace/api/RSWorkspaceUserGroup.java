/*
 * A serializable named group with a description and a list of user strings. Each field has a plain
 * setter and a fluent twin that returns this. addUser appends one user and also returns this, e.g.
 * new RSWorkspaceUserGroup().name(n).addUser(a).addUser(b).
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of users in a workspace ACL.
 */
public class RSWorkspaceUserGroup implements Serializable {
    public static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private List<String> users;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public RSWorkspaceUserGroup name(String aName) {
        setName(aName);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public RSWorkspaceUserGroup description(String aDescription) {
        setDescription(aDescription);
        return this;
    }

    /**
     * Lazily creates an ArrayList, so the list is never null. Duplicates and null entries are kept
     * as given.
     */
    public List<String> getUsers() {
        if (users == null) {
            users = new ArrayList<String>();
        }
        return users;
    }

    public void setUsers(List<String> aUsers) {
        users = aUsers;
    }

    /**
     * Stores the given list itself rather than a copy, so later addUser calls also change the
     * caller's list.
     */
    public RSWorkspaceUserGroup users(List<String> aUsers) {
        setUsers(aUsers);
        return this;
    }

    /**
     * Goes through getUsers, so it works even when no list has been set yet.
     */
    public RSWorkspaceUserGroup addUser(String aUser) {
        getUsers().add(aUser);
        return this;
    }
}
