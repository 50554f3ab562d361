/*
 * Base class for JDBC DAOs: setDataSource builds Spring JDBC templates from a schema-aware data
 * source and copies its schema name and structure-check flag. When that flag is on, start runs the
 * subclass's validateTableStructure. The protected helpers compare expected column names and type
 * names against JDBC metadata, and throw an Exception naming the schema, the table and the
 * mismatch. Static helpers convert objects to Java-serialized byte arrays and back, storing null
 * and empty collections or maps as null.
 */
package de.welreren.rs.core.dao.jdbc;

import de.welreren.rs.core.jdbc.SchemaAwareDataSource;
import de.welreren.rs.core.util.JDBCUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public abstract class AbstractJdbcDAO {
  
  /**
   * Logger named after the concrete subclass, because getClass() is evaluated for each instance.
   */
  protected Log log = LogFactory.getLog(getClass());
  
  private SimpleJdbcTemplate template;
  private JdbcTemplate jdbcTemplate;
  
  private String schema;
  /**
   * Defaults to true, but setDataSource overwrites it with the data source's flag.
   */
  private boolean enableStructureCheck = true;
  
  protected abstract void validateTableStructure() throws Exception;
  
  /**
   * Must follow setDataSource, since validation reads metadata through the JDBC template created
   * there; a failed check propagates and aborts start.
   */
  public void start() throws Exception {
    if (enableStructureCheck) {
      validateTableStructure();
    }
    log.info("started");
  }
  
  public void stop() {
    log.info("stopped");
  }
  
  /**
   * Qualifies a table with the schema, e.g. schema APP and table JOBS give "APP.JOBS".
   */
  public String getTableName(String aTableName) {
    return getSchema() + "." + aTableName;
  }
  
  /**
   * A fixed English locale keeps case mapping independent of the default locale, for example the
   * Turkish dotted and dotless i.
   */
  public String toUpperCase(String aString) {
    return aString.toUpperCase(Locale.ENGLISH);
  }
  
  /**
   * Both templates wrap the same data source, and the schema and check flag are taken from it at
   * the same time.
   */
  public void setDataSource(SchemaAwareDataSource aDataSource) {
    this.template = new SimpleJdbcTemplate(aDataSource);
    this.jdbcTemplate = new JdbcTemplate(aDataSource);
    this.schema = aDataSource.getSchema();
    this.enableStructureCheck = aDataSource.isEnableStructureCheck();
  }
  
  public String getSchema() {
    return schema;
  }
  
  public SimpleJdbcTemplate getTemplate() {
    return template;
  }
  
  public JdbcTemplate getJdbcTemplate() {
    return jdbcTemplate;
  }
  
  /**
   * Joins elements with ", ", e.g. {A, B} gives "A, B"; the order follows the collection's
   * iterator, which is unspecified for a HashSet.
   */
  protected String toString(Collection<?> aCollection) {
    StringBuffer sb = new StringBuffer();
    for (Iterator<?> it = aCollection.iterator(); it.hasNext(); ) {
      sb.append(it.next());
      if (it.hasNext()) sb.append(", ");
    }
    return sb.toString();
  }
  
  /**
   * Splits a pipe-separated list of accepted type names, e.g. "CHAR|VARCHAR" becomes {CHAR,
   * VARCHAR}; the pipe is escaped because split takes a regex, and null gives an empty set that no
   * actual type can match.
   */
  private Set<String> parseExpectedValueOptions(String aExpectedValueOptions) {
    Set<String> expectedValueOptions = new HashSet<String>();
    if (aExpectedValueOptions != null) {
      String[] options = aExpectedValueOptions.split("\\|");
      for (String next : options) {
        expectedValueOptions.add(next);
      }
      return expectedValueOptions;
    } else {
      return expectedValueOptions;
    }
  }
  
  /**
   * Takes alternating name and type-option arguments, e.g. ("ID", "CHAR|VARCHAR", "LOCKS",
   * "BLOB"), and rejects null, empty or odd-length input before building the expected map.
   */
  protected void validateTableStructure(String aSchema, String aTable, String...aColumns) throws Exception {
    if ((aColumns == null) || (aColumns.length == 0) || ((aColumns.length % 2) != 0)) throw new Exception("columns must be defined as tuple: <name> <type>");
    
    Map<String, Set<String>> expected = new HashMap<String, Set<String>>();
    for (int i = 0; i < aColumns.length; i += 2) {
      // A repeated column name keeps only the type options from its last pair.
      expected.put(aColumns[i], parseExpectedValueOptions(aColumns[i+1]));
    }
    
    validateTableStructure(aSchema, aTable, expected);
  }
  
  /**
   * Actual names and types are upper-cased while expected ones are compared as given, so the
   * expected names and types must be written in upper case to match.
   */
  protected void validateTableStructure(String aSchema, String aTable, Map<String, Set<String>> aExpected) throws Exception {
    String msg = "schema[" + aSchema + "] table[" + aTable + "]";
    
    Map<String, String> actual = readTableStructure(aSchema, aTable);

    // check for missing columns
    Set<String> dif = new HashSet<String>(aExpected.keySet());
    // An empty metadata result, e.g. from a schema or table spelled in the wrong case, reports
    // every expected column as missing.
    dif.removeAll(actual.keySet());
    if (!dif.isEmpty()) {
      throw new Exception(msg + " -> missing columns: " + toString(dif));
    }
    
    // check for unexpected columns
    dif = new HashSet<String>(actual.keySet());
    // Extra columns in the table fail as well, so the table must have exactly the expected column
    // set.
    dif.removeAll(aExpected.keySet());
    if (!dif.isEmpty()) {
      throw new Exception(msg + " -> unexpected columns: " + toString(dif));
    }

    // now check data type
    for (String next : aExpected.keySet()) {
      
    	// A null option set becomes empty, so that column always fails the type check.
    	Set<String> expectedValueOptions = (aExpected.get(next) != null) ? aExpected.get(next) : new HashSet<String>();
      String actualValue = actual.get(next);
      
      boolean matched = false;
      StringBuffer expectedValueOptionsMsg = new StringBuffer();	
      
      for (String nextExpectedValueOption : expectedValueOptions) {
      	// Options are appended only up to the first match; the message is used only when nothing
      	// matched, and in that case it lists every option.
      	expectedValueOptionsMsg.append(nextExpectedValueOption + "|");
	      if (nextExpectedValueOption.equals(actualValue)) {
	      	matched = true;
	      	break;
	      }
      }
      
      // Drops the trailing pipe, e.g. "CHAR|VARCHAR|" becomes "CHAR|VARCHAR".
      if (expectedValueOptionsMsg.length() > 0) expectedValueOptionsMsg.deleteCharAt(expectedValueOptionsMsg.length() - 1);
      
      // The first column that matches no option aborts the check; columns later in HashMap order
      // go unchecked.
      if (!matched) throw new Exception(msg + " -> column[" + next + "] expected-type[" + expectedValueOptionsMsg.toString() + "] and actual-type[" + actualValue + "]");
    }
    
    log.info(msg + " -> structure check OK");
  }
  
  /**
   * Maps each upper-cased column name to its upper-cased type name; a null catalog and a null
   * column pattern select every column of the table.
   */
  protected Map<String, String> readTableStructure(String aSchema, String aTable) throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    ResultSet rs = null;
    Connection con = null;
    try {
      // Takes a raw connection from the data source, outside the template's management, so it has
      // to be closed in the finally block.
      con = getJdbcTemplate().getDataSource().getConnection();
      // Schema and table are metadata search patterns, so underscore and percent act as wildcards,
      // and their case must match how the database stores names.
      rs = con.getMetaData().getColumns(null, aSchema, aTable, null);
      while (rs.next()) {
        result.put((rs.getString("COLUMN_NAME")).toUpperCase(Locale.ENGLISH), (rs.getString("TYPE_NAME")).toUpperCase(Locale.ENGLISH));
      }
      
    } finally {
      // Both resources are released in finally, so a metadata failure does not leak the
      // connection.
      JDBCUtil.closeSilently(con, log);
      JDBCUtil.closeSilently(rs, log);
    }
    return result;
  }
  
  /**
   * Reads one Java-serialized object; a null array gives null, and the unchecked cast means a type
   * mismatch shows up only at the caller.
   */
  public static <T> T fromByteArray(byte[] aSource) throws IOException, ClassNotFoundException {
    Object result = null;
    if (aSource != null) {
      result = new ObjectInputStream(new ByteArrayInputStream(aSource)).readObject();
    }
    return (T) result;
  }
  
  /**
   * Null, an empty Collection and an empty Map all give null instead of bytes, so after a round
   * trip fromByteArray returns null where an empty container was stored.
   */
  public static <T> byte[] toByteArray(T aT) throws IOException {
    byte[] result = null;
    if ((aT != null) && (!isEmptyCollectionOrMap(aT))) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(aT);
      oos.flush();
      // Closing flushes the object stream's buffered data into bos before the bytes are copied
      // out.
      oos.close();
      result = bos.toByteArray();
    }
    return result;
  }
  
  /**
   * True only for an empty Collection or Map; any other object, including an empty array or
   * string, counts as non-empty and is serialized.
   */
  private static boolean isEmptyCollectionOrMap(Object aObject) {
    if (isEmptyCollection(aObject) || isEmptyMap(aObject)) {
      return true;
    }
    return false;
  }
  
  private static boolean isEmptyCollection(Object aObject) {
    if (aObject instanceof Collection<?>) {
      return ((Collection<?>) aObject).isEmpty();
    }
    return false;
  }
  
  private static boolean isEmptyMap(Object aObject) {
    if (aObject instanceof Map<?, ?>) {
      return ((Map<?, ?>) aObject).isEmpty();
    }
    return false;
  }
}
