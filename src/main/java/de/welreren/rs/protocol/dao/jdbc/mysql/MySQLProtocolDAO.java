/*
 * Holds the MySQL statements shared by the dedicated and shared protocol DAOs: delete by id,
 * lookup by id and filtered search. Subclasses provide the table name, the row mapper and a check
 * that decides whether a query fits them. Search collects a where clause and its parameters from
 * the query fields that are set, then puts the select prefix in front and an optional LIMIT at the
 * end.
 */
package de.welreren.rs.protocol.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.mysql.MySQLAbstractDAO;
import de.welreren.rs.protocol.api.RSProtocolQuery;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.dao.jdbc.ProtocolRowMapper;
import de.welreren.rs.protocol.service.protocol.ProtocolDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO for jdbc-based root protocol table<br>
 */
public abstract class MySQLProtocolDAO extends MySQLAbstractDAO implements ProtocolDAO {
	abstract protected String getTable();
	abstract protected ProtocolRowMapper getRowMapper();
	abstract protected boolean canProcessQuery(RSProtocolQuery aQuery);
	
	@Override
	public void delete(String aID) throws Exception {
		getTemplate().update(
				new StringBuilder("delete from ").
						append(getTableName(getTable())).
						append(" where id=?").toString(), new Object[]{aID});
	}

	@Override
	public RSProtocolRecord selectByID(String aID) throws Exception {
		List<RSProtocolRecord> result = getTemplate().query(
			new StringBuilder("select * from ").
					append(getTableName(getTable())).
					append(" where id=?").toString(), 
					getRowMapper(), new Object[]{aID});
		// An id must match at most one row: more than one raises a RuntimeException, and none
		// returns null.
		if (result.size() > 1)
			throw new RuntimeException(
					new StringBuilder("multiple entries for request 'selectByID': ").
							append(aID).toString());
		else if (result.isEmpty())
			return null;
		else
			return result.get(0);
	}

	@Override
	public List<RSProtocolRecord> selectByQuery(RSProtocolQuery aQuery) throws Exception {
		// A null query, or one the subclass rejects, gives an empty list with no database call.
		if (aQuery == null 
			|| !canProcessQuery(aQuery))
			return Collections.EMPTY_LIST;
		
		String queryInit = new StringBuilder("select * from ").
								append(getTableName(getTable())).toString();
		StringBuffer queryBuffer = new StringBuffer();
		List<Object> queryParams = new ArrayList<Object>();
		
		// Each set field appends one condition and its parameter in step, so the placeholders and
		// the parameter array line up. The first condition starts with where, later ones with and.
		if (aQuery.getWorkspace() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("workspace=?");
			queryParams.add(aQuery.getWorkspace());
		}
		
		if (aQuery.getObject() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("object=?");
			queryParams.add(aQuery.getObject());
		}
		
		if (aQuery.getActor() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("actor=?");
			queryParams.add(aQuery.getActor());
		}
		
		// Date bounds are exclusive, so created must lie strictly after dateFrom and strictly
		// before dateTo.
		if (aQuery.getDateFrom() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("created>?");
			queryParams.add(aQuery.getDateFrom());
		}
		
		if (aQuery.getDateTo() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("created<?");
			queryParams.add(aQuery.getDateTo());
		}
		
		// Unlike the SQL Server variant, a query with no condition returns an empty list even when
		// it has a limit.
		if (queryBuffer.length() <=0)
			return Collections.EMPTY_LIST;
		
		// The prefix comes in only now because the where/and choice tests for an empty buffer. The
		// LIMIT must follow the conditions; for example, limit 5 and object "o" give "select *
		// from table where object=? LIMIT 5".
		queryBuffer.insert(0, queryInit);		
		if (aQuery.getLimit() != 0)
			queryBuffer.append(new StringBuilder(" LIMIT ").append(aQuery.getLimit()).toString());
		
		return getTemplate().query(queryBuffer.toString(), getRowMapper(), queryParams.toArray());
	}

}
