/*
 * Holds a user name and that user's role names as a serializable entity. getRoles creates and
 * keeps an empty list on first access if none was set, so callers can add roles to it directly.
 */
package de.welreren.rs.auth.api;

import de.welreren.rs.core.api.RSEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The roles of a user.
 */
public class RSUserACL extends RSEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    private String user;
    private List<String> roles;

    public String getUser() {
        return user;
    }

    public void setUser(String aUser) {
        user = aUser;
    }

    public List<String> getRoles() {
        if (roles == null) {
            roles = new ArrayList<String>();
        }
        return roles;
    }

    public void setRoles(List<String> aRoles) {
        roles = aRoles;
    }
}
