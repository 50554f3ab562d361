/*
 * Maps one JDBC row onto an RSWorkspaceACL. After the base mapper runs, it sets the workspace name
 * and deserializes two byte columns, user_groups and access_rules, into lists. A failure in either
 * list is rewrapped as SQLException with its own message.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceAccessRule;
import de.welreren.rs.workspace.api.RSWorkspaceUserGroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Row Mapper for RSWorkspaceACL Object
 *
 */
public class WorkspaceACLRowMapper extends RSEntityRowMapper<RSWorkspaceACL> {

    @Override
    protected RSWorkspaceACL createInstance(ResultSet aResultSet) throws SQLException {
        return new RSWorkspaceACL();
    }


    @SuppressWarnings("unchecked")
    @Override
    public RSWorkspaceACL mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        RSWorkspaceACL entry = super.mapRow(aResultSet, aRow);
        // The workspace column must not be null, because it is trimmed without a null check and a
        // null value throws NullPointerException.
        entry.setWorkspace(aResultSet.getString("workspace").trim());

        // user-groups
        try {
            // At run time the cast checks only that the value is a List, not its element types. A
            // list holding other objects fails only when its elements are used, and null passes
            // through.
            List<RSWorkspaceUserGroup> userGroups = (List<RSWorkspaceUserGroup>) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("user_groups"));
            entry.setUserGroups(userGroups);
        }
        catch (Throwable t) {
            throw new SQLException("can not read user-groups", t);
        }

        // access-rules
        try {
            List<RSWorkspaceAccessRule> accessRules = (List<RSWorkspaceAccessRule>) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("access_rules"));
            entry.setAccessRules(accessRules);
        }
        catch (Throwable t) {
            throw new SQLException("can not read access-rules", t);
        }

        return entry;
    }
}
