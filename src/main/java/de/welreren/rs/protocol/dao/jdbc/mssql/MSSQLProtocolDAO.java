/*
 * Holds the SQL Server statements shared by the dedicated and shared protocol DAOs: delete by id,
 * lookup by id and filtered search. Subclasses supply the table name, the row mapper and a check
 * that decides whether a query fits them. Each statement here resolves the table through
 * getTableName(getTable()), and each read maps rows with getRowMapper(). Search builds its where
 * clause from the query fields that are set and binds every value as a parameter rather than
 * writing it into the SQL text.
 */
package de.welreren.rs.protocol.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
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
public abstract class MSSQLProtocolDAO extends AbstractJdbcDAO implements ProtocolDAO {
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
		// An id must match at most one row: two or more rows raise a RuntimeException, and no row
		// yields null.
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
		// A null query, or one the subclass rejects, returns an empty list without touching the
		// database.
		if (aQuery == null 
			|| !canProcessQuery(aQuery))
			return Collections.EMPTY_LIST;
		
		// A non-zero limit becomes a TOP clause, so limit 10 gives "select TOP 10 * from ...".
		// Limit 0 writes no TOP.
		String queryInit = new StringBuilder("select ").
								append((aQuery.getLimit()==0)?"":new StringBuilder("TOP ").append(aQuery.getLimit()).toString()).
								append(" * from ").
								append(getTableName(getTable())).toString();
		StringBuffer queryBuffer = new StringBuffer();
		List<Object> queryParams = new ArrayList<Object>();
		
		// Each set field adds one condition and one parameter together, which keeps placeholders
		// and parameters in the same order. The first condition opens with where, later ones with
		// and.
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
		
		// Both date bounds are exclusive, so a row created exactly at dateFrom or dateTo is not
		// returned.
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
		
		// With no condition and no limit, the whole table would be read, so an empty list is
		// returned instead. A limit on its own still runs "select TOP n * from table".
		if (queryBuffer.length() <=0 
			&& aQuery.getLimit() == 0)
			return Collections.EMPTY_LIST;
		
		// The select prefix is inserted only now because the where/and choice above tests whether
		// the buffer is still empty. Example: limit 10, workspace "w1" and actor "a" give "select
		// TOP 10 * from table where workspace=? and actor=?" with parameters w1 and a.
		queryBuffer.insert(0, queryInit);		

		return getTemplate().query(queryBuffer.toString(), getRowMapper(), queryParams.toArray());
	}

}
