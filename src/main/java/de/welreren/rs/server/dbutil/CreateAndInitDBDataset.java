package de.welreren.rs.server.dbutil;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.server.import_export.ToMySQLXmlProducer;

import java.io.InputStreamReader;
import java.util.List;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.stream.StreamingDataSet;
import org.dbunit.dataset.xml.XmlProducer;
import org.dbunit.ext.mysql.MySqlDataTypeFactory;
import org.dbunit.ext.mysql.MySqlMetadataHandler;
import org.dbunit.operation.DatabaseOperation;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.test.jdbc.SimpleJdbcTestUtils;
import org.xml.sax.InputSource;

/**
 * A tool that initializes the specified database with the table structures and optionally creates some
 * content. Both can be passed over from sql-script (for table structures) and xml datasets (for content).
 * 
 */
public class CreateAndInitDBDataset extends AbstractJdbcDAO {

    /**
     * the sql-script with processed CREATE & DROP statements of all DB-Constants
     */
    private List<Resource> resources;
    
    /**
     * the xml data resources
     */
    private List<Resource> dataResources;

    /**
     * type of the DB
     */
    private String         database;

    @Override
    protected void validateTableStructure() throws Exception {
        // we have to prevent from calling any parents validation !!! this is important, 'cause
        // we just 'rebuild' a db. Of course, if the db was already installed, we detect the
        // still existing tables and so we won't overwrite any existing table. But typically, if
        // we reach this moment here, there isn't a db installed yet.
    }

    private boolean isMysqlDB(String aDBType) {
        return "mysql".equals(aDBType);
    }

    private IDatabaseConnection getDBConnection() throws CannotGetJdbcConnectionException, DatabaseUnitException {
        boolean mysql = isMysqlDB(database);
        // The schema name is passed to dbunit as is for "mysql" and through toUpperCase for any
        // other database value, including null.
        IDatabaseConnection con = new DatabaseConnection(DataSourceUtils.getConnection(getJdbcTemplate().getDataSource()), mysql ? getSchema() : toUpperCase(getSchema()));
        if (mysql) {
            DatabaseConfig config = con.getConfig();
            // For MySQL, dbunit is given its MySQL metadata handler and datatype factory so it
            // reads that database's table metadata and column types.
            config.setProperty(DatabaseConfig.PROPERTY_METADATA_HANDLER, new MySqlMetadataHandler());
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new MySqlDataTypeFactory());
        }
        return con;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void start() throws Exception {
        if (resources != null) {
            for (Resource resource : resources) {
                System.out.print("working on " + resource.getFilename() + " ... ");
                // Scripts are told apart only by file name. A name starting with "drop" runs with
                // errors ignored, for example when a fresh database has no tables to drop yet. Any
                // other script stops at its first error.
                if (resource.getFilename().startsWith("drop")) {
                    // we ignore errors when dropping
                    SimpleJdbcTestUtils.executeSqlScript(getTemplate(), resource, true);
                } else {
                    // for create we do not ignore any DB errors!
                    SimpleJdbcTestUtils.executeSqlScript(getTemplate(), resource, false);
                }
                System.out.println("finished with " + resource.getFilename());
            }
        }

        // The connection is opened even when no data resources are set, after all scripts have
        // run.
        IDatabaseConnection dbCon = getDBConnection();

        try {
            if (dataResources != null) {
                for (Resource resource : dataResources) {
                    System.out.print("working on " + resource.getFilename() + " ... ");
                    // MySQL datasets are parsed through ToMySQLXmlProducer; all other database types
                    // use the plain dbunit XmlProducer.
                    if (isMysqlDB(database)) {
                        // A streaming dataset can be read only once, so each file is parsed twice. The
                        // first pass empties every table the file names, and the second inserts its
                        // rows. Each file therefore replaces the content of its tables rather than
                        // adding to it.
                        DatabaseOperation.DELETE_ALL.execute(dbCon, new StreamingDataSet(new ToMySQLXmlProducer(new InputSource(new InputStreamReader(resource.getInputStream(), "UTF-8")))));
                        DatabaseOperation.INSERT.execute(dbCon, new StreamingDataSet(new ToMySQLXmlProducer(new InputSource(new InputStreamReader(resource.getInputStream(), "UTF-8")))));
                    } else {
                        DatabaseOperation.DELETE_ALL.execute(dbCon, new StreamingDataSet(new XmlProducer(new InputSource(new InputStreamReader(resource.getInputStream(), "UTF-8")))));
                        DatabaseOperation.INSERT.execute(dbCon, new StreamingDataSet(new XmlProducer(new InputSource(new InputStreamReader(resource.getInputStream(), "UTF-8")))));
                    }
                    System.out.println("finished with " + resource.getFilename());
                }
            }
        } finally {
            DataSourceUtils.releaseConnection(dbCon.getConnection(), getJdbcTemplate().getDataSource());
        }

        System.out.println("created and initialized " + database + " DB with datasets");
    }

    @Override
    public void stop() {
    }

    public void setResources(List<Resource> aResources) {
        resources = aResources;
    }

    public void setDataResources(List<Resource> aDataResources) {
        dataResources = aDataResources;
    }

    public void setDatabase(String aDatabase) {
        database = aDatabase;
    }

    public static void main(String[] aArgs) {

        ClassPathXmlApplicationContext ctx = null;
        try {
            // load the application context here; All other tasks are contained in the bean-methods.
            ctx = new ClassPathXmlApplicationContext(new String[] { 
                "de/welreren/rs/core/spring/ds.xml", 
                "de/welreren/rs/server/dbutil/dbutil.xml",
                "de/welreren/rs/server/dbutil/properties.xml" });
            // Any failure is only printed. main still returns normally, so the process exit code
            // does not show it.
            ctx.getBean("createInitDBDataset");
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            if (ctx != null) {
                try { ctx.close(); } catch (Exception e) { /* be quiet! */ }
                ctx = null;
            }
        }
    }
}
