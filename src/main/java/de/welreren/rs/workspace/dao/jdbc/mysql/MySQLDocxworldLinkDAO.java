/*
 * Stores docxworld link records in the rs_docxworld_link table through the JDBC template inherited
 * from MySQLLockableDAO. It offers lookups of one link by ID or by contract, lists of IDs by
 * schema, by bundle or for all rows, and insert, update and delete. Each statement appends the
 * table name from getTableName to fixed SQL text and binds values as ? parameters. The single-link
 * lookups return null when no row matches and throw a RuntimeException when more than one does.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.dao.jdbc.DocxworldLinkRowMapper;
import de.welreren.rs.workspace.service.docxworld.DocxworldLinkDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLDocxworldLinkDAO extends MySQLLockableDAO implements DocxworldLinkDAO
{
	/**
	 * One instance of each mapper is reused by every query in this class.
	 */
	private static final DocxworldLinkRowMapper DOCXWORLD_LINK_ROW_MAPPER = new DocxworldLinkRowMapper();
	private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();
	private static final String DOCXWORLD_LINK_TABLE_NAME = "rs_docxworld_link";
	
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Passes the upper-cased schema and table name, then alternating column-name and type
		// pairs to check the table against; these eleven columns are the same eleven that insert
		// writes.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(DOCXWORLD_LINK_TABLE_NAME), "ID", "CHAR",
				"CREATED", "TIMESTAMP", "UPDATED", "TIMESTAMP", "GENERATION", "BIGINT", "EDITION", "BIGINT",
				"LOCKS", "LONGBLOB", "CONTRACT", "CHAR", "SCHEMADESC", "CHAR",
				"BUNDLE", "CHAR", "DESCRIPTION", "TEXT", "PROPERTIES", "LONGBLOB");

		// Reached only if the column check returns normally, because an exception from it ends the
		// method first.
		systemDAO.ensureTableLockable(getTableName(DOCXWORLD_LINK_TABLE_NAME));		
	}

	@Override
	public void delete(String aID) throws Exception
	{
		getTemplate().update(new StringBuilder("delete from ").append(getTableName(DOCXWORLD_LINK_TABLE_NAME))
				.append(" where id=?").toString(), aID);
	}

	@Override
	public RSDocxworldLink selectByID(String aID) throws Exception
	{
		List<RSDocxworldLink> result = getTemplate()
				.query(new StringBuilder("select * from ").append(getTableName(DOCXWORLD_LINK_TABLE_NAME))
						.append(" where id=?").toString(),
						DOCXWORLD_LINK_ROW_MAPPER, aID);
		// Two or more rows for one ID raise an exception naming the ID instead of silently picking
		// one; zero rows give null.
		if(result.size() > 1)
			throw new RuntimeException(new StringBuilder("multiple entries for request 'selectByID': ").append(aID).toString());
		if(result.isEmpty())
			return null;
		return result.get(0);
	}

	@Override
	public RSDocxworldLink selectByContract(String aContract) throws Exception
	{
		List<RSDocxworldLink> result = getTemplate()
				.query(new StringBuilder("select * from ").append(getTableName(DOCXWORLD_LINK_TABLE_NAME))
						.append(" where contract=?").toString(),
						DOCXWORLD_LINK_ROW_MAPPER, aContract);
		// Same rule as the ID lookup: duplicates for a contract raise an exception, and no match
		// gives null.
		if(result.size() > 1)
			throw new RuntimeException(new StringBuilder("multiple entries for request 'selectByContract': ").append(aContract).toString());
		if(result.isEmpty())
			return null;
		return result.get(0);
	}

	@Override
	public List<String> selectBySchema(String aSchema) throws Exception
	{
		// Reads only the id column, one string per matching row; no match gives an empty list.
		return getTemplate().query(new StringBuilder("select ").append("id").append(" from ")
				.append(getTableName(DOCXWORLD_LINK_TABLE_NAME))
				.append(" where schemadesc=?").toString(),
				ID_ROW_MAPPER, aSchema);
	}

	@Override
	public List<String> selectByBundle(String aBundle) throws Exception
	{
		return getTemplate().query(new StringBuilder("select ").append("id").append(" from ")
				.append(getTableName(DOCXWORLD_LINK_TABLE_NAME))
				.append(" where bundle=?").toString(),
				ID_ROW_MAPPER, aBundle);
	}

	@Override
	public List<String> selectAll() throws Exception
	{
		// There is no filter, and the empty Object array binds no parameters.
		return getTemplate().query(new StringBuilder("select ").append("id").append(" from ")
				.append(getTableName(DOCXWORLD_LINK_TABLE_NAME)).toString(),
				ID_ROW_MAPPER, new Object[0]);
	}

	@Override
	public void insert(RSDocxworldLink aLink) throws Exception
	{
		// A null link is rejected with a checked exception before any SQL runs.
		if(aLink == null)
			throw new Exception("illegal null-docxworld-link");
		// Binding is positional, so the arguments follow the column list exactly; locks and
		// properties become byte arrays through toByteArray and are bound as BLOB, and the link's
		// getSchema value goes into the schemadesc column.
		getTemplate().update(new StringBuilder("insert into ").append(getTableName(DOCXWORLD_LINK_TABLE_NAME))
				.append(" (id, created, updated, generation, edition, locks, contract, schemadesc, bundle, description," +
						" properties) values(?,?,?,?,?,?,?,?,?,?,?)").toString(),
				aLink.getID(), aLink.getCreated(), aLink.getUpdated(), 
				aLink.getGeneration(), aLink.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
				aLink.getContract(),aLink.getSchema(), aLink.getBundle(), aLink.getDescription(),
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties())));
	}

	@Override
	public void update(RSDocxworldLink aLink) throws Exception
	{
		if(aLink == null)
			throw new Exception("illegal null-docxworld-link");
		
		// Sets every column except id, which is bound last for the where clause; the template's
		// row count is ignored, so an unknown ID changes nothing and raises nothing.
		getTemplate().update(new StringBuilder("update ").append(getTableName(DOCXWORLD_LINK_TABLE_NAME)).append(
				" set created=?, updated=?, generation=?, edition=?, locks=?, contract=?, schemadesc=?,bundle=?, " +
						"description=?, properties=? where id=?").toString(),
				aLink.getCreated(), aLink.getUpdated(), aLink.getGeneration(), aLink.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
				aLink.getContract(), aLink.getSchema(), aLink.getBundle(), aLink.getDescription(),
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties())), aLink.getID());
	}

	@Override
	public void getExclusiveLock() throws Exception
	{
		// Uses the same resolved table name as the queries above.
		systemDAO.getExclusiveLock(getTableName(DOCXWORLD_LINK_TABLE_NAME));
	}
}
