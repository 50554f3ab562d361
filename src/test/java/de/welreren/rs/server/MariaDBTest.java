package de.welreren.rs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.welreren.rs.protocol.api.protocol.ProtocolReader;
import de.welreren.rs.server.dbutil.CreateAndInitDBDataset;
import de.welreren.rs.server.dbutil.GenerateRSScript;
import de.welreren.rs.server.import_export.Export;
import de.welreren.rs.server.import_export.Import;
import de.welreren.rs.workspace.api.RSSchema;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RS server on MariaDB through the MySQL DAOs (the database .ci/run starts, user rs): its jobs
 * write the protocol into the dedicated protocol tables; Export and Import move the database and
 * its storage to Derby and back; CreateAndInitDBDataset and GenerateRSScript make the MySQL tables.
 */
public class MariaDBTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/";
  private static final String OPTIONS = "?useSSL=false&allowPublicKeyRetrieval=true";
  private static RunningServer rs;

  /**
   * Runs the statements in order on one statement of a connection that names no database, so DROP
   * and CREATE DATABASE work before either database exists; the first failing statement stops the
   * rest, and the connection is closed either way.
   */
  private static void sql(String... aStatements) throws Exception {
    Connection con = DriverManager.getConnection(MYSQL + OPTIONS, "rs", "rs");
    try {
      Statement statement = con.createStatement();
      for (String next : aStatements) {
        statement.execute(next);
      }
    } finally {
      con.close();
    }
  }

  /**
   * Returns the row count of aTable, with aUser also used as the password. aTable goes into the
   * SQL unquoted, so a Derby caller passes a schema-qualified name such as RS.RS_USER.
   */
  private static int count(String aURL, String aUser, String aTable) throws Exception {
    Connection con = DriverManager.getConnection(aURL, aUser, aUser);
    try {
      ResultSet result = con.createStatement().executeQuery("select count(*) from " + aTable);
      result.next();
      return result.getInt(1);
    } finally {
      con.close();
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Both databases start empty on every run, so counts only see rows from this run; rs_copy must
    // exist before the second Import writes into it.
    sql("DROP DATABASE IF EXISTS rs_test", "CREATE DATABASE rs_test", "DROP DATABASE IF EXISTS rs_copy", "CREATE DATABASE rs_copy");
    // The appended lines point the server at MySQL and rs_test. The test relies on them taking
    // effect over the Derby URL that RunningServer writes first, since it later counts rows in
    // rs_test.
    rs = new RunningServer(tmp, "unused", "rs.server.dao=mysql\nrs.server.db.url=" + MYSQL + "rs_test" + OPTIONS
        + "\nrs.server.db.user=rs\nrs.server.db.password=rs\nrs.server.db.schema=rs_test\n");
  }

  @AfterClass
  public static void stop() {
    rs.stop();
  }

  @Test
  public void theServerWritesItsProtocolOnMariaDB() throws Exception {
    rs.login("admin", "admin");
    RSSchema schema = rs.schema(rs.workspace("maria"), "letter", null);
    // One record for the new schema is read back through the server's own reader bean, and the
    // same single row must sit in the MariaDB schema protocol table.
    assertEquals(1, ((ProtocolReader) rs.services().getBean("protocolReader")).getByObject(schema.getID()).size());
    assertEquals(1, count(MYSQL + "rs_test" + OPTIONS, "rs", "rs_protocol_schema"));
  }

  /** The tools read the server's settings; these system properties override them. */
  private static void settings(String aDao, String aURL, String aSchema, File aWork, String aDataFile) {
    // Every later tool run sees these values until they are set again. The storage zip path is the
    // same in all phases, so the Derby import reads the archive that the MySQL export wrote.
    System.setProperty("rs.server.dao", aDao);
    System.setProperty("rs.server.db.url", aURL);
    System.setProperty("rs.server.db.schema", aSchema);
    System.setProperty("rs.server.work-dir", aWork.getAbsolutePath());
    System.setProperty("rs.server.import-export.data-file", aDataFile);
    System.setProperty("rs.server.import-export.storage-file", new File(tmp.getRoot(), "storage.zip").getAbsolutePath());
  }

  @Test
  public void exportAndImportMoveTheDatabaseToDerbyAndBack() throws Exception {
    rs.login("admin", "admin");
    File work = new File(tmp.getRoot(), "work");
    new File(work, "storage").mkdirs();
    Files.write(new File(work, "storage/item.dat").toPath(), "stored".getBytes(StandardCharsets.UTF_8));
    String data = new File(tmp.getRoot(), "dataset.xml").getAbsolutePath();
    // Baseline user count in rs_test; both copies must end with exactly this number.
    int users = count(MYSQL + "rs_test" + OPTIONS, "rs", "rs_user");

    settings("mysql", MYSQL + "rs_test" + OPTIONS, "rs_test", work, data);
    // Phase one, a full export from MariaDB: the data file gets the suffix .mysql
    // (dataset.xml.mysql), which the Derby phase then reads.
    Export.main(new String[0]);
    assertTrue(new File(data + ".mysql").isFile());

    String derby = "jdbc:derby:memory:rs-copy;create=true";
    File derbyWork = tmp.newFolder("derby-work");
    new File(derbyWork, "storage").mkdirs();
    settings("derby", derby, "RS", derbyWork, data + ".mysql");
    // User and password are set only here and stay set for the later rs_copy phase, where rs is
    // also the MariaDB account.
    System.setProperty("rs.server.db.user", "rs");
    System.setProperty("rs.server.db.password", "rs");
    // The Derby tables must exist before Import fills them. A full Import also restores the
    // storage archive into derbyWork, which the check for storage/item.dat confirms.
    CreateAndInitDBDataset.main(new String[0]);
    Import.main(new String[0]);
    assertEquals(users, count(derby, "rs", "RS.RS_USER"));
    assertTrue(new File(derbyWork, "storage/item.dat").isFile());

    settings("derby", derby, "RS", derbyWork, data);
    // With -dbonly only the database is exported, here to dataset.xml.derby, and the matching
    // Import below also takes -dbonly.
    Export.main(new String[] {"-dbonly"});
    settings("mysql", MYSQL + "rs_copy" + OPTIONS, "rs_copy", tmp.newFolder("copy-work"), data + ".derby");
    CreateAndInitDBDataset.main(new String[0]);
    Import.main(new String[] {"-dbonly"});
    assertEquals(users, count(MYSQL + "rs_copy" + OPTIONS, "rs", "rs_user"));
  }

  @Test
  public void theMySQLScriptIsGenerated() throws Exception {
    System.setProperty("rs.server.dao", "mysql");
    // GenerateRSScript writes dist/rs.mysql.sql under the working directory, so the folder is
    // created first.
    new File("dist").mkdirs();
    GenerateRSScript.main(new String[0]);
    String script = new String(Files.readAllBytes(new File("dist/rs.mysql.sql").toPath()), StandardCharsets.UTF_8);
    assertTrue(script.contains("CREATE TABLE IF NOT EXISTS rs_user") && script.contains("rs_protocol_schema"));
  }
}
