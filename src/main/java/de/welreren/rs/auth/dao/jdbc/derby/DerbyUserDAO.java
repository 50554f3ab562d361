/*
 * Stores users in one table through the inherited JDBC template. Lookups by id or email return
 * mapped user objects, while the list queries return only ids. Single-row lookups share one rule:
 * zero rows give null, one row is returned, and more rows raise an unchecked exception. The search
 * builds its where clause from whichever criteria of the query object are set, and insert and
 * update store the status as its string form and the locks as a blob.
 */
package de.welreren.rs.auth.dao.jdbc.derby;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.dao.jdbc.UserRowMapper;
import de.welreren.rs.auth.service.user.UserDAO;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyUserDAO extends AbstractJdbcDAO implements UserDAO {
	
	private static final UserRowMapper	USER_ROW_MAPPER = new UserRowMapper();
	private static final StringRowMapper ID_MAPPER = new StringRowMapper("id");
	private static final String USER_TABLE_NAME = "rs_user";
	
	// ---------- Validation
	@Override
	protected void validateTableStructure() throws Exception {
		// The array lists alternating column names and expected types, with schema and table
		// upper-cased first.
		this.validateTableStructure(
			this.toUpperCase(getSchema()),
			this.toUpperCase(USER_TABLE_NAME),
			new String[]{
				"ID", "CHAR",
				"CREATED", "TIMESTAMP",
				"UPDATED", "TIMESTAMP",
				"GENERATION", "BIGINT",
				"EDITION", "BIGINT",
				"LOCKS", "BLOB",
				"FIRSTNAME", "CHAR",
				"LASTNAME", "CHAR",
				"PASSWORD", "CHAR",
				"EMAIL", "CHAR",
				"STATUS", "CHAR",
				"BACKEND", "CHAR"
			}
		);
	}
	
	@Override
	public void delete(String aID) throws Exception {
		this.getTemplate().update(
			"delete from " + this.getTableName(USER_TABLE_NAME) + " where id=?", 
			new Object[] { aID }
		);
	}
	
	@Override
	public RSUser selectByID(String aID) throws Exception {
		List<RSUser> result = this.getTemplate().query(
			"select * from " + this.getTableName(USER_TABLE_NAME) + " where id=?", 
			USER_ROW_MAPPER, 
			new Object[] { aID }
		);	
		if (result.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		} else if (result.isEmpty()) {
			return null;
		} else {
			return result.get(0);
		}
	}	
	
	@Override
	public RSUser selectByEmail(String aEmail) throws Exception {
		List<RSUser> userResult = this.getTemplate().query(
			"select * from " + this.getTableName(USER_TABLE_NAME) + " where email=?", 
			USER_ROW_MAPPER, 
			new Object[] { aEmail }
		);
		// Email uniqueness is not enforced here, so a second row with the same address makes this
		// lookup throw instead of picking one.
		if (userResult.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByEmail': " + aEmail);
		} else if (userResult.isEmpty()) {
			return null;
		} else {
			return userResult.get(0); 
		}
	}
	
	@Override
	public boolean isEmpty() throws Exception {
		// Emptiness is found by reading and mapping every row of the table, so the cost grows with
		// the number of users.
		List<RSUser> result = this.getTemplate().query(
			"select * from " + this.getTableName(USER_TABLE_NAME), 
			USER_ROW_MAPPER, 
			new Object[] {}
		);
		return result.isEmpty();
	}
	
	/**
	 * Queries the user DB using RSUserQuery parameters: Search pattern, status, limit.
	 * Note: Search pattern is applied to first name, last name and email. 
	 */
	@Override
	public List<String> selectByQuery(RSUserQuery aQuery) throws Exception {
		List<String> result;
		// A null query yields an empty list without touching the database.
		if (aQuery==null) {
			return new ArrayList<String>();
		}
		// Build query string
		String logicOp = " and ";
		StringBuffer buffer = new StringBuffer("");
		List<Object> params = new ArrayList<Object>();
		// In Query? The search pattern is bound as a parameter
		if (aQuery.getQuery()!=null) {
			// Wrapping the text in % on both sides makes a match anywhere in first name, last name
			// or email count, and any % or _ inside the text also act as wildcards.
			String pattern = "%"+aQuery.getQuery()+"%";
			buffer.append("(firstname like ? or ");
			buffer.append("lastname like ? or ");
			buffer.append("email like ?)"+logicOp);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
		}
		// With status?
		if (aQuery.getStatus()!=null) {
			buffer.append("status='"+aQuery.getStatus().toString()+"'"+logicOp);
		}
		// The "where " prefix is added, and the final five-character logicOp removed, only when at
		// least one criterion produced a clause.
		if (buffer.length() > 0) {
			buffer.insert(0, "where ");
			buffer.delete(buffer.length()-logicOp.length(), buffer.length());
		}
		// With Limit?
		if (aQuery.getLimit()!=0) {
			buffer.append("FETCH FIRST "+aQuery.getLimit()+" ROWS ONLY");
		}
		// With no search text, no status and a zero limit the buffer stays empty, and an empty
		// list comes back rather than every id.
		if (buffer.length() > 0) {
			result = this.getTemplate().query(
				"select id from " + this.getTableName(USER_TABLE_NAME)+" "+buffer.toString(), 
				ID_MAPPER, 
				params.toArray()
			);
		} else {
			result = new ArrayList<String>();
		}
		return result;
	}	
	
	@Override
	public List<String> selectAll() throws Exception {
		List<String> result = this.getTemplate().query(
			"select id from " + this.getTableName(USER_TABLE_NAME),
			new StringRowMapper(), 
			new Object[] {}
		);
		return result;
	}
	
	@Override
	public void insert(RSUser aUser) throws Exception {
		if (aUser==null) {
			throw new Exception("illegal null-user");
		}
		// Status is stored as its toString form, or null when unset; locks are serialized to bytes
		// and bound as a blob.
		this.getTemplate().update(
			"insert into " + this.getTableName(USER_TABLE_NAME) + 
				" (id, created, updated, generation, edition, locks, firstname, lastname, password, email, status, backend) " + 
				"values(?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] {
				aUser.getID(),
				aUser.getCreated(),
				aUser.getUpdated(),
				aUser.getGeneration(),
				aUser.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aUser.getLocks())),
				aUser.getFirstName(),
				aUser.getLastName(),
				aUser.getPassword(),
				aUser.getEmail(),
				aUser.getStatus()==null?null:aUser.getStatus().toString(),
				aUser.getBackend()
			}
		);
	}

    @Override
    public void update(RSUser aUser) throws Exception {
		if (aUser==null) {
			throw new Exception("illegal null-user");
		}
    	// Every column except id is rewritten from the object, so fields left null in the object
    	// become null in the row.
    	this.getTemplate().update(
        	"update " + this.getTableName(USER_TABLE_NAME) + " set " +
        		"created=?, " +
				"updated=?, " +
				"generation=?, " +
				"edition=?, " +
				"locks=?, " +
				"firstname=?, " +
				"lastname=?, " +
				"password=?, " +
				"email=?, " +
				"status=?, " +
				"backend=? " +
			"where id=?", 
        	new Object[] {
				aUser.getCreated(),
				aUser.getUpdated(),
				aUser.getGeneration(),
				aUser.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aUser.getLocks())),
				aUser.getFirstName(),
				aUser.getLastName(),
				aUser.getPassword(),
				aUser.getEmail(),
				aUser.getStatus()==null?null:aUser.getStatus().toString(),
				aUser.getBackend(),
				aUser.getID()
			}
		);
    }	
	
	@Override
	public void getExclusiveLock() throws Exception {
		// The user table is locked in exclusive mode, and a negative update count is treated as
		// failure.
		int cnt = this.getTemplate().update("lock table " + this.getTableName(USER_TABLE_NAME) + " in exclusive mode", new Object[0]);
		if (cnt < 0) {
			throw new Exception("can't get exclusive lock");
		}
	}	
}
