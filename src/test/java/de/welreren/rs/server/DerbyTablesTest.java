/*
 * Builds an in-memory Derby database from each module's create.derby.sql, runs the same scripts a
 * second time with errors ignored, and wraps the database in a SchemaAwareDataSource for schema RS
 * with the structure check on. One test creates every listed Derby DAO by class name on that data
 * source and fails with the DAO's name if its start throws. The other test checks that RS_SYSTEM
 * holds a single row and that two IDs from DerbySystemDAO differ by its interval. Both tests share
 * the one database built in createTables.
 */
package de.welreren.rs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.derby.DerbySystemDAO;
import de.welreren.rs.core.jdbc.SchemaAwareDataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The Derby scripts create the tables every Derby DAO checks at its start.
 */
public class DerbyTablesTest {
  /**
   * Class-path prefixes; each gets /sql/create.derby.sql appended, and the scripts run in this
   * order.
   */
  private static final String[] MODULES = {"de/welreren/rs/core", "de/welreren/common/lock", "de/welreren/rs/auth",
      "de/welreren/rs/bin", "de/welreren/rs/job", "de/welreren/rs/storage", "de/welreren/rs/workspace"};
  /**
   * The names are loaded by reflection, so each class needs a public no-argument constructor and
   * must extend AbstractJdbcDAO; a wrong name fails the test with ClassNotFoundException, outside
   * the try below.
   */
  private static final String[] DAOS = {"de.welreren.common.lock.dao.jdbc.derby.DerbyLockDAO",
      "de.welreren.rs.auth.dao.jdbc.derby.DerbyUserACLDAO", "de.welreren.rs.auth.dao.jdbc.derby.DerbyUserDAO",
      "de.welreren.rs.job.dao.jdbc.derby.DerbyJobTerminatedDAO", "de.welreren.rs.job.dao.jdbc.derby.DerbyJobScheduledDAO",
      "de.welreren.rs.job.dao.jdbc.derby.DerbyJobActiveDAO", "de.welreren.rs.workspace.dao.jdbc.derby.DerbyTXFormDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbySchemaRevisionDAO", "de.welreren.rs.workspace.dao.jdbc.derby.DerbyWorkspaceACLDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbyProductionBundleLinkDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbyProductionBundleProductiveDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbyLibraryRevisionDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbyLogicalSupplementMaterialDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbySchemaRevisionPreviewDAO", "de.welreren.rs.workspace.dao.jdbc.derby.DerbyFontDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbyWorkspaceDAO", "de.welreren.rs.workspace.dao.jdbc.derby.DerbyTXFormRevisionDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbyPhysicalSupplementMaterialDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbyProductionBundleActiveDAO", "de.welreren.rs.workspace.dao.jdbc.derby.DerbyLibraryDAO",
      "de.welreren.rs.workspace.dao.jdbc.derby.DerbySchemaDAO", "de.welreren.rs.workspace.dao.jdbc.derby.DerbyDocxworldLinkDAO",
      "de.welreren.rs.storage.dao.jdbc.derby.DerbyStorageItemMonitorDAO", "de.welreren.rs.storage.dao.jdbc.derby.DerbyStorageItemDAO",
      "de.welreren.rs.core.dao.jdbc.derby.DerbySystemDAO", "de.welreren.rs.bin.dao.jdbc.derby.DerbyBinaryBundleDAO"};

  private static SchemaAwareDataSource dataSource;
  private static DriverManagerDataSource derby;

  @BeforeClass
  public static void createTables() {
    // The memory: URL with create=true makes Derby create the database on first connection; the
    // name rs-tables ties both script runs and both tests to the same database.
    derby = new DriverManagerDataSource("jdbc:derby:memory:rs-tables;create=true", "rs", "rs");
    derby.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
    ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
    for (String module : MODULES) {
      populator.addScript(new ClassPathResource(module + "/sql/create.derby.sql"));
    }
    // This first run stops at the first failing statement, so any error in a script fails the
    // class setup.
    DatabasePopulatorUtils.execute(populator, derby);
    // the server runs the scripts at every start, ignoring the tables that exist
    populator.setContinueOnError(true);
    DatabasePopulatorUtils.execute(populator, derby);
    dataSource = new SchemaAwareDataSource();
    dataSource.setDataSource(derby);
    dataSource.setSchema("RS");
    dataSource.setEnableStructureCheck(true);
  }

  @Test
  public void everyDerbyDAOFindsItsTables() throws Exception {
    for (String name : DAOS) {
      // Each DAO is started on the shared data source; fail throws, so the loop stops at the first
      // DAO that cannot start, and the exception message goes into the failure text.
      AbstractJdbcDAO dao = (AbstractJdbcDAO) Class.forName(name).newInstance();
      dao.setDataSource(dataSource);
      try {
        dao.start();
      } catch (Exception e) {
        fail(name + ": " + e.getMessage());
      }
    }
  }

  @Test
  public void systemIdsComeFromTheSeededRow() throws Exception {
    // Exactly one row after both script runs, so running the scripts a second time must not add a
    // second seed row.
    assertEquals(1, new JdbcTemplate(derby).queryForInt("select count(*) from RS.RS_SYSTEM"));
    DerbySystemDAO system = new DerbySystemDAO();
    system.setDataSource(dataSource);
    // Two calls in a row must differ by the interval: for example, with an interval of 10 and a
    // first ID of 100, the second call must return 110.
    long interval = system.interval();
    long first = system.next();
    assertEquals(first + interval, system.next());
  }
}
