/*
 * DataSource wrapper that forwards every DataSource and Wrapper method unchanged to the delegate
 * given to setDataSource. It also carries a schema name and a structure-check flag for other code
 * to read. setDataSource must be called before any forwarded method, because the delegate field
 * starts out null. Nothing in this class applies the schema to the connections it returns.
 */
package de.welreren.rs.core.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * data-source wrapper, delegates to the real data-source and holds schema and structure-check settings
 */
public class SchemaAwareDataSource implements DataSource {
	private DataSource dataSource;
	private String schema;
	/**
	 * Stays false until setEnableStructureCheck is called.
	 */
	private boolean enableStructureCheck;
	
	public boolean isEnableStructureCheck() {
		return enableStructureCheck;
	}

	public void setEnableStructureCheck(boolean aEnableCheck) {
		this.enableStructureCheck = aEnableCheck;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String aSchema) {
		this.schema = aSchema;
	}

	public void setDataSource(DataSource aDataSource) {
		this.dataSource = aDataSource;
	}
	
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	@Override
	public void setLogWriter(PrintWriter aWriter) throws SQLException {
		dataSource.setLogWriter(aWriter);
	}

	@Override
	public void setLoginTimeout(int aTimeout) throws SQLException {
		dataSource.setLoginTimeout(aTimeout);
	}

	@Override
	public boolean isWrapperFor(Class<?> aClass) throws SQLException {
		return dataSource.isWrapperFor(aClass);
	}

	/**
	 * Both isWrapperFor and unwrap are answered by the delegate alone; this wrapper does not check
	 * its own class first.
	 */
	@Override
	public <T> T unwrap(Class<T> aClass) throws SQLException {
		return dataSource.unwrap(aClass);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public Connection getConnection(String aUsername, String aPassword) throws SQLException {
		return dataSource.getConnection(aUsername, aPassword);
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return dataSource.getParentLogger();
	}
}
