/*
 * Wires the protocol service by hand on an in-memory Derby database, with no Spring context, and
 * checks that two records of different scopes are written and then read back by their object. One
 * MySQLSharedProtocolDAO goes into all seven DAO setters of the service, on a
 * SchemaAwareDataSource with its structure check off. The system DAO gets a second wrapper of the
 * same Derby source with the check on. Both wrappers and the transaction manager share one
 * DriverManagerDataSource, so the tables the two scripts create are visible to all of them.
 */
package de.welreren.rs.server;

import static org.junit.Assert.assertEquals;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.auth.UserLocator;
import de.welreren.rs.core.dao.jdbc.derby.DerbySystemDAO;
import de.welreren.rs.core.jdbc.SchemaAwareDataSource;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.service.system.SystemServiceImpl;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.dao.jdbc.mysql.MySQLSharedProtocolDAO;
import de.welreren.rs.protocol.service.protocol.ProtocolReaderImpl;
import de.welreren.rs.protocol.service.protocol.ProtocolServiceImpl;
import de.welreren.rs.protocol.service.protocol.ProtocolWriterImpl;

import java.util.List;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The protocol on Derby: every scope goes to the shared MySQL protocol DAO, whose SQL Derby reads,
 * on a data source without the structure check; records are written and read back by object.
 */
public class ProtocolOnDerbyTest {

  /**
   * Wraps the Derby source with the fixed schema RS; aCheck switches the wrapper's structure check
   * on or off.
   */
  private static SchemaAwareDataSource dataSource(DriverManagerDataSource aDerby, boolean aCheck) {
    SchemaAwareDataSource dataSource = new SchemaAwareDataSource();
    dataSource.setDataSource(aDerby);
    dataSource.setSchema("RS");
    dataSource.setEnableStructureCheck(aCheck);
    return dataSource;
  }

  @Test
  public void recordsOfTwoScopesAreWrittenAndReadBack() throws Exception {
    // The in-memory database lives for the JVM under the name rs-protocol, and create=true makes
    // it on first connect.
    DriverManagerDataSource derby = new DriverManagerDataSource("jdbc:derby:memory:rs-protocol;create=true", "rs", "rs");
    derby.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
    ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
    // The populator runs its scripts in the order added, so the core tables exist before the
    // protocol script runs.
    populator.addScript(new ClassPathResource("de/welreren/rs/core/sql/create.derby.sql"));
    populator.addScript(new ClassPathResource("de/welreren/rs/protocol/sql/create.derby.sql"));
    DatabasePopulatorUtils.execute(populator, derby);

    DataSourceTransactionManager txManager = new DataSourceTransactionManager(derby);
    DerbySystemDAO systemDAO = new DerbySystemDAO();
    systemDAO.setDataSource(dataSource(derby, true));
    FileSystemService fileSystemService = new FileSystemService();
    // Both services are started before the protocol service that receives the system service.
    fileSystemService.start();
    SystemServiceImpl systemService = new SystemServiceImpl();
    systemService.setSystemDAO(systemDAO);
    systemService.setTransactionManager(txManager);
    systemService.setFileSystemService(fileSystemService);
    systemService.start();

    SchemaAwareDataSource protocolData = dataSource(derby, false);
    // Every scope setter below gets this same instance, so each record goes through this one DAO
    // whatever its scope.
    MySQLSharedProtocolDAO shared = new MySQLSharedProtocolDAO();
    shared.setDataSource(protocolData);
    shared.start();
    ProtocolServiceImpl service = new ProtocolServiceImpl();
    service.setSystemService(systemService);
    service.setTransactionManager(txManager);
    service.setSharedProtocolDAO(shared);
    service.setTxProtocolDAO(shared);
    service.setLibraryProtocolDAO(shared);
    service.setSchemaProtocolDAO(shared);
    service.setProductionProtocolDAO(shared);
    service.setWorkspaceProtocolDAO(shared);
    service.setAuthProtocolDAO(shared);
    service.start();

    ProtocolWriterImpl writer = new ProtocolWriterImpl();
    writer.setProtocolService(service);
    // Fixed locator: the read-back expects admin as actor, and no other source of that name is
    // wired. Token and email are not needed and return null.
    writer.setUserLocator(new UserLocator() {
      public String getCurrentUser() throws RSException {
        return "admin";
      }

      public String getCurrentToken() throws RSException {
        return null;
      }

      public String getEmailByToken(String aToken) throws RSException {
        return null;
      }
    });
    // Two records on the same object, one per scope; the reader must return them in write order,
    // AUTH first.
    for (String scope : new String[] {RSProtocolRecord.SCOPE_AUTH, RSProtocolRecord.SCOPE_SCHEMA_REVISION}) {
      RSProtocolRecord record = new RSProtocolRecord();
      record.setScope(scope);
      record.setObject("schema-1");
      record.setAction(RSProtocolRecord.ACTION_UPDATE);
      record.setMessage("changed in " + scope);
      writer.write(record);
    }
    ProtocolReaderImpl reader = new ProtocolReaderImpl();
    reader.setProtocolService(service);

    List<RSProtocolRecord> read = reader.getByObject("schema-1");
    assertEquals(2, read.size());
    assertEquals("admin", read.get(0).getActor());
    assertEquals(RSProtocolRecord.SCOPE_AUTH, read.get(0).getScope());
    // The message was built from the scope, so this expectation implies that SCOPE_AUTH is the
    // string AUTH.
    assertEquals("changed in AUTH", read.get(0).getMessage());
    assertEquals(RSProtocolRecord.SCOPE_SCHEMA_REVISION, read.get(1).getScope());
  }
}
