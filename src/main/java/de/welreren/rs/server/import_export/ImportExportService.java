/*
 * Moves application data between a database and files. Database rows are written to or read from a
 * DbUnit XML dataset, and a storage directory is zipped to or unzipped from an archive. The
 * setters supply the data source, file names, storage directory, database type and transaction
 * manager, and have to run before any export or import. Database work runs in a new serializable
 * transaction that commits on success and rolls back on any failure. On import, an XmlProducer
 * subclass is chosen by source and target database type, so that table and column names are
 * adapted while parsing.
 */
package de.welreren.rs.server.import_export;

import de.welreren.rs.core.jdbc.SchemaAwareDataSource;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.ForwardOnlyResultSetTableFactory;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.stream.StreamingDataSet;
import org.dbunit.dataset.xml.XmlDataSetWriter;
import org.dbunit.dataset.xml.XmlProducer;
import org.dbunit.ext.mysql.MySqlDataTypeFactory;
import org.dbunit.ext.mysql.MySqlMetadataHandler;
import org.dbunit.operation.DatabaseOperation;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.xml.sax.InputSource;

public class ImportExportService {

  private SchemaAwareDataSource dataSource;
  /**
   * Export appends "." plus db to this name. Import reads the name exactly as set and infers the
   * source database from its suffix.
   */
  private String dbDataFile;
  private File storageDir;
  private File storageZipFile;
  /**
   * Only the exact value mysql turns on MySQL handling. The value is also the suffix of exported
   * files and the target part of producer lookup keys.
   */
  private String db;
  private AbstractPlatformTransactionManager txManager;

  private IDatabaseConnection getDBConnection() throws CannotGetJdbcConnectionException, DatabaseUnitException {
    boolean mysql = isMysqlDB(db);
    // DataSourceUtils returns the connection bound to the transaction that txManager opened, so
    // DbUnit work joins that transaction. Using the English locale keeps the uppercased schema
    // independent of the default locale.
    IDatabaseConnection con = new DatabaseConnection(DataSourceUtils.getConnection(dataSource), mysql ? dataSource
        .getSchema() : dataSource.getSchema().toUpperCase(Locale.ENGLISH));
    if (mysql) {
      // mysql uses its own metadata handler and data type factory
      DatabaseConfig config = con.getConfig();
      config.setProperty(DatabaseConfig.PROPERTY_METADATA_HANDLER, new MySqlMetadataHandler());
      config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new MySqlDataTypeFactory());
    }
    return con;
  }

  /**
   * @param aDbDataFile
   * @param aDB
   * @return name of the db specific file
   */
  private String buildDBFilename(String aDbDataFile, String aDB) {
    // For example, dataset.xml and mysql give dataset.xml.mysql.
    return aDbDataFile + "." + aDB;
  }

  public void exportDB() throws Exception {
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    // A new read-only serializable transaction reads all tables from one consistent state.
    def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);
    TransactionStatus status = txManager.getTransaction(def);
    try {
      IDatabaseConnection dbCon = getDBConnection();
      DatabaseConfig config = dbCon.getConfig();
      // Forward-only result sets stream rows to the writer instead of holding whole tables in
      // memory.
      config.setProperty(DatabaseConfig.PROPERTY_RESULTSET_TABLE_FACTORY, new ForwardOnlyResultSetTableFactory());
      IDataSet fullDataSet = dbCon.createDataSet();
      FileOutputStream out = new FileOutputStream(buildDBFilename(dbDataFile, db));
      try {
        XmlDataSetWriter dataSetWriter = new XmlDataSetWriter(out, "UTF-8");
        dataSetWriter.write(fullDataSet);
      } finally {
        out.close();
      }
      // The commit runs only after the file is closed. Any failure, including an IO error, rolls
      // back and is rethrown wrapped in an Exception.
      txManager.commit(status);
    } catch (Throwable t) {
      txManager.rollback(status);
      throw new Exception(t);
    }
  }

  public void exportStorage() throws Exception {
    ZipUtil.zip(storageDir, storageZipFile);
  }

  public void doExport() throws Exception {
    exportDB();
    exportStorage();
  }

  /** import dataset from file */

  private boolean isMysqlDB(String aDBType) {
    return "mysql".equals(aDBType);
  }

  private String getDataType(String aDbDataFile) {
    // Example: dataset.xml.mssql gives mssql. Any name without a .mysql or .mssql suffix counts as
    // derby.
    if (aDbDataFile.endsWith(".mysql")) {
      return "mysql";
    } else if (aDbDataFile.endsWith(".mssql")) {
      return "mssql";
    } else {
      return "derby";
    }
  }

  private StreamingDataSet getImportDBDataSet(String aSourceDataFileName, String aTargetDBType, InputStream aIn)
      throws Exception {
    String from = getDataType(aSourceDataFileName);
    String to = aTargetDBType;
    // Keys have the form source->target. For example, importing dataset.xml.mssql into mysql picks
    // ToMySQLXmlProducer. A pair such as derby->derby has no entry and falls back to the plain
    // XmlProducer.
    Map<String, Class<? extends XmlProducer>> map = new HashMap<String, Class<? extends org.dbunit.dataset.xml.XmlProducer>>();
    map.put("derby->mysql", ToMySQLXmlProducer.class);
    map.put("mssql->mysql", ToMySQLXmlProducer.class);
    map.put("mysql->mysql", ToMySQLXmlProducer.class);
    map.put("mysql->derby", FromMySQLXmlProducer.class);
    map.put("mysql->mssql", FromMySQLXmlProducer.class);
    Class<? extends XmlProducer> c = map.get(from + "->" + to);
    c = c == null ? XmlProducer.class : c;
    // Reflection needs each mapped class to have a public constructor taking an InputSource.
    // Reading as UTF-8 matches the encoding written by exportDB.
    return new StreamingDataSet(c.getConstructor(InputSource.class).newInstance(
        new InputSource(new InputStreamReader(aIn, "UTF-8"))));
  }

  public void importDB() throws Exception {
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(false);
    TransactionStatus status = txManager.getTransaction(def);
    try {
      IDatabaseConnection dbCon = getDBConnection();
      // All rows of the dataset's tables are deleted first and then the dataset is inserted, so
      // their content is replaced inside one transaction.
      for (DatabaseOperation operation : new DatabaseOperation[] {DatabaseOperation.DELETE_ALL, DatabaseOperation.INSERT}) {
        // The file is reopened for each operation because a StreamingDataSet can be iterated only
        // once.
        FileInputStream in = new FileInputStream(dbDataFile);
        try {
          operation.execute(dbCon, getImportDBDataSet(dbDataFile, db, in));
        } finally {
          in.close();
        }
      }
      txManager.commit(status);
    } catch (Throwable t) {
      txManager.rollback(status);
      throw new Exception(t);
    }
  }

  public void importStorage() throws Exception {
    // Entries are deleted before unzipping. The first entry that cannot be deleted stops the
    // import, leaving earlier entries already removed.
    for (File next : storageDir.listFiles()) {
      if (!Files.delete(next)) {
        throw new Exception("could not delete " + next.getAbsolutePath());
      }
    }
    ZipUtil.unzip(storageZipFile, storageDir);
  }

  public void doImport() throws Exception {
    importDB();
    importStorage();
  }

  /**
   * @param aDataSource
   *          the dataSource to set
   */
  public void setDataSource (SchemaAwareDataSource aDataSource) {
    dataSource = aDataSource;
  }

  /**
   * @param aDbDataFile
   *          the dbDataFile to set
   */
  public void setDbDataFile(String aDbDataFile) {
    // Null or empty falls back to dataset.xml; other values are trimmed.
    if (aDbDataFile != null && aDbDataFile.length() > 0) {
      dbDataFile = aDbDataFile.trim();
    } else {
      dbDataFile = "dataset.xml";
    }
  }

  /**
   * @param aStorageDir
   *          the storageDir to set
   */
  public void setStorageDir(String aStorageDir) {
    if (aStorageDir != null && aStorageDir.length() > 0) {
      storageDir = new File(aStorageDir.trim());
    } else {
      // Unlike the other file settings, this has no default, so a missing value fails at
      // configuration time.
      throw new RuntimeException("no storage directory");
    }
  }

  /**
   * @param aStorageZipFile
   *          the storageZipFile to set
   */
  public void setStorageZipFile(String aStorageZipFile) {
    if (aStorageZipFile != null && aStorageZipFile.length() > 0) {
      storageZipFile = new File(aStorageZipFile.trim());
    } else {
      // Falls back to storage.zip, relative to the working directory.
      storageZipFile = new File("storage.zip");
    }
  }

  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    txManager = aTxManager;
  }

  public void setDb(String aDb) {
    db = aDb;
  }

}
