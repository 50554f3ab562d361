/*
 * Persists user ACLs in two tables through the inherited JDBC template. The root table holds one
 * row per ACL with its metadata, owning user and serialized locks. The role table holds one
 * (acl_id, acl_role) row per role. Reads fetch the root row first and then attach the roles stored
 * under its id, while writes store the root row first and then rewrite its role rows. Lookups by
 * role resolve to ACL ids and reuse the lookup by id.
 */
package de.welreren.rs.auth.dao.jdbc.derby;

import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.dao.jdbc.UserACLRowMapper;
import de.welreren.rs.auth.service.user.UserACLDAO;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyUserACLDAO extends AbstractJdbcDAO implements UserACLDAO {

	/**
	 * These are shared, stateless mappers: one builds an ACL from a root row, and the other two
	 * each read a single string column from role rows, either the role name or the owning ACL id.
	 */
	private static final UserACLRowMapper	USER_ACL_ROW_MAPPER = new UserACLRowMapper();
	private static final StringRowMapper USER_ACL_ROLE_ROW_MAPPER = new StringRowMapper("acl_role");
	private static final StringRowMapper USER_ACL_ID_ROW_MAPPER = new StringRowMapper("acl_id");
	private static final String USER_ACL_TABLE_NAME = "rs_user_acl";
	private static final String USER_ACL_ROLE_TABLE_NAME = "rs_user_acl_role";	
	
	// ---------- Validation
	@Override
	protected void validateTableStructure() throws Exception {
		// Each array lists alternating column names and expected types, and the schema and table
		// names are upper-cased before the check.
		this.validateTableStructure(
			this.toUpperCase(getSchema()),
			this.toUpperCase(USER_ACL_TABLE_NAME),
			new String[]{
				"ID", "CHAR",
				"CREATED", "TIMESTAMP",
				"UPDATED", "TIMESTAMP",
				"GENERATION", "BIGINT",
				"EDITION", "BIGINT",
				"LOCKS", "BLOB",
				"USER_ID", "CHAR"
			}
		);
		this.validateTableStructure(
			this.toUpperCase(getSchema()),
			this.toUpperCase(USER_ACL_ROLE_TABLE_NAME),
			new String[]{
				"ACL_ID", "CHAR",
				"ACL_ROLE", "CHAR"
			}
		);
	}

	@Override
	public void delete(String aID) throws Exception {
		// Role rows are removed before the root row, so no role row is left keyed to an ACL id
		// that has just been deleted.
		this.getTemplate().update(
			"delete from " + this.getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", 
			new Object[] { aID }
		);
		this.getTemplate().update(
			"delete from " + this.getTableName(USER_ACL_TABLE_NAME) + " where id=?", 
			new Object[] { aID }
		);
	}
	
	@Override
	public RSUserACL selectByID(String aID) throws Exception {
		List<RSUserACL> result = this.getTemplate().query(
			"select * from " + this.getTableName(USER_ACL_TABLE_NAME) + " where id=?", 
			USER_ACL_ROW_MAPPER, 
			new Object[] { aID }
		);	
		// More than one root row for an id raises an unchecked exception and no row gives null;
		// only a single hit gets its roles loaded.
		if (result.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		} else if (result.isEmpty()) {
			return null;
		} else {
			// Found one: Now select roles
			RSUserACL acl = result.get(0);
			// The role list holds every acl_role stored under the id and is empty when none exist.
			List<String> roleResult = this.getTemplate().query(
				"select * from " + this.getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", 
				USER_ACL_ROLE_ROW_MAPPER, 
				new Object[] { aID }
			);
			acl.setRoles(roleResult); 
			return acl;
		}
	}
	
	@Override
	public RSUserACL selectByUser(String aUser) throws Exception {
		List<RSUserACL> result = this.getTemplate().query(
			"select * from " + this.getTableName(USER_ACL_TABLE_NAME) + " where user_id=?", 
			USER_ACL_ROW_MAPPER, 
			new Object[] { aUser }
		);	
		if (result.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByUser': " + aUser);
		} else if (result.isEmpty()) {
			return null;
		} else {
			// Found one: Now select roles
			RSUserACL acl = result.get(0);
			// The role query uses the id read from the found root row, because aUser is a user id
			// and not an ACL id.
			List<String> roleResult = this.getTemplate().query(
				"select * from " + this.getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", 
				USER_ACL_ROLE_ROW_MAPPER, 
				new Object[] { acl.getID() }
			);
			acl.setRoles(roleResult); 
			return acl;
		}
	}
	
	@Override
	public List<RSUserACL> selectByRole(String aRole) throws Exception {
		List<RSUserACL> acls = new ArrayList<RSUserACL>();
		
		// Note: We have to select all AclIDs for the given Role and then select each Acl individually... 
		List<String> ids = this.getTemplate().query(
			"select * from " + this.getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_role=?", 
			USER_ACL_ID_ROW_MAPPER, 
			new Object[] { aRole }
		);
		// Each id costs two more queries through selectByID, and an id without a root row yields
		// null and is skipped. An ACL stored with the same role twice is added twice.
		for (String next : ids) {
			RSUserACL acl = this.selectByID(next);
			if (acl != null) {
				acls.add(acl);
			}
		}
		return acls;
	}

	@Override
	public void insert(RSUserACL aACL) throws Exception {
		if (aACL==null) {
			throw new Exception("illegal null-user-acl");
		}
		// Insert root record
		this.getTemplate().update(
			"insert into " + this.getTableName(USER_ACL_TABLE_NAME) + 
				" (id, created, updated, generation, edition, locks, user_id) " + 
				"values(?,?,?,?,?,?,?)",
				new Object[] {
				aACL.getID(),
				aACL.getCreated(),
				aACL.getUpdated(),
				aACL.getGeneration(),
				aACL.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aACL.getLocks())),
				aACL.getUser()
			}
		); 
		// Now loop over roles
		if (aACL.getRoles()!=null) {
			// A null role list writes only the root row; otherwise each entry, duplicates
			// included, becomes its own role row.
			for (String next : aACL.getRoles()) {
				this.getTemplate().update(
					"insert into " + this.getTableName(USER_ACL_ROLE_TABLE_NAME) + 
						" (acl_id, acl_role) " + 
						"values(?,?)",
						new Object[] {
						aACL.getID(),
						next
					}
				); 
			}
		}
	}

    @Override
    public void update(RSUserACL aACL) throws Exception {
		if (aACL==null) {
			throw new Exception("illegal null-user-acl");
		}
    	this.getTemplate().update(
        	"update " + this.getTableName(USER_ACL_TABLE_NAME) + " set " +
        		"created=?, " +
				"updated=?, " +
				"generation=?, " +
				"edition=?, " +
				"locks=?, " +
				"user_id=? " +
        	"where id=?", new Object[] {
	            aACL.getCreated(),
	            aACL.getUpdated(),
	            aACL.getGeneration(),
	            aACL.getEdition(),
	            new SqlParameterValue(Types.BLOB, toByteArray(aACL.getLocks())), 
	            aACL.getUser(),
	            aACL.getID()
			}
		);
    	// Now loop over roles: Delete present entries
		this.getTemplate().update(
			"delete from " + this.getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", 
			new Object[] { aACL.getID() }
		);		
		// Now (re-)insert values
		if (aACL.getRoles()!=null) {
			// Roles are replaced wholesale: the delete above clears every role row of this id, so
			// a null list leaves the ACL with no roles.
			for (String next : aACL.getRoles()) {
		    	this.getTemplate().update(
		        	"insert into " + this.getTableName(USER_ACL_ROLE_TABLE_NAME) + 
		        	" (acl_id, acl_role) values(?,?)", 
		        	new Object[] { aACL.getID(), next }
				);
			}
		}
    }
	
	@Override
	public void getExclusiveLock() throws Exception {
		// Only the root table is locked, not the role table, and a negative update count is
		// treated as failure.
		int cnt = this.getTemplate().update("lock table " + this.getTableName(USER_ACL_TABLE_NAME) + " in exclusive mode", new Object[0]);
		if (cnt < 0) {
			throw new Exception("can't get exclusive lock");
		}
	}
}
