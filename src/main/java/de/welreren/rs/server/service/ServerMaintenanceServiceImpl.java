/*
 * Holds a system-wide lock while the application runs and writes zipped DbUnit XML backups of the
 * whole schema into a backup directory, keeping only the newest few. start takes the lock, creates
 * the directory and runs a first backup. run makes a backup only when one is scheduled and backups
 * are enabled, and stop releases the lock. If the lock cannot be extended, the Spring web context
 * is closed.
 */
package de.welreren.rs.server.service;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.jdbc.SchemaAwareDataSource;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.system.LockManager;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.core.util.Streams;
import de.welreren.rs.core.util.TimeUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.ForwardOnlyResultSetTableFactory;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.XmlDataSetWriter;
import org.dbunit.ext.mysql.MySqlDataTypeFactory;
import org.dbunit.ext.mysql.MySqlMetadataHandler;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class ServerMaintenanceServiceImpl extends RSAbstractService implements ApplicationContextAware {
	/**
	 * Timestamps go down to the second, so getBackupDBFile has to wait when two backups fall in
	 * the same second.
	 */
	private SimpleDateFormat dbBackupFileNamePattern=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.ENGLISH);
	/**
	 * Number of newest db- files kept after each backup.
	 */
	private int maxDBBackupFiles=5;
	private SchemaAwareDataSource dataSource;
	/**
	 * Set by start and scheduleDBBackup and cleared only after a successful backup, so a failed
	 * backup is tried again on the next run.
	 */
	private boolean dbBackupScheduled=false;
	private File dbBackupDir;
	private boolean backupEnabled;
	private String database;
	private LockManager lockManager;
	private ApplicationContext context;
	private RSProperties lockToken;

	@Override
	public void start() throws Exception {
        final XmlWebApplicationContext ctxToKill=(XmlWebApplicationContext)this.context;
        // Handed to the lock manager, which runs it, going by its log message, when the lock can't
        // be protracted; any failure while closing the context is swallowed.
        final Runnable protractErrorHandler=new Runnable(){
            @Override
            public void run() {
                try{
                    log.warn("can't protract system-lock -> killing application context");
                    ctxToKill.close();
                }catch(final Throwable t){}
            }

        };

		this.lockToken=this.lockManager.lockSystem(protractErrorHandler);
		// With no directory configured, new File(null, name) uses the name alone, so backups land
		// relative to the working directory.
		if(this.dbBackupDir!=null){
			this.dbBackupDir.mkdirs();
		}
		scheduleDBBackup();
		backupDB();
		log.info("started");
	}

    @Override
    public void stop(){
        if(this.lockToken!=null){
            this.lockManager.unlockSystemSilently(this.lockToken);
        }
    }

	public void scheduleDBBackup(){
		this.dbBackupScheduled=true;
	}

	/**
	 * @return a File for the next DBBackup
	 * @throws Exception
	 */
	private File getBackupDBFile() throws Exception{
		// Names carry the current second, so an existing file with the same name means a backup
		// already ran in this second; waiting 500 ms and formatting again gives a new name by the
		// next second at the latest.
		while(true){
			final File file = new File(this.dbBackupDir,"db-"+this.dbBackupFileNamePattern.format(new Date())+".zip");
			if(!file.exists()){
				return file;
			}
			Thread.sleep(500);
		}
	}

	private void trimBackupDBFiles(){
	    try{
            final long start=System.currentTimeMillis();

			File[] files=this.dbBackupDir.listFiles(new FilenameFilter(){

                @Override
                public boolean accept(final File aDir, final String aName) {
                    return aName.startsWith("db-");
                }

            });
			// listFiles returns null when the directory is missing or unreadable; this is treated
			// as no files.
			files=files==null?new File[0]:files;
			Arrays.sort(files,new Comparator<File>(){

                @Override
                public int compare(final File aLeft, final File aRight) {
                    // Reduces the long difference to its sign instead of casting it, so large time
                    // gaps cannot overflow int; the files end up oldest first.
                    final long result=aLeft.lastModified() - aRight.lastModified();
                    return result>0?1:result==0?0:-1;
                }

			});
			// Deletes the oldest entries beyond the limit: seven files with a limit of five
			// removes indices 0 and 1. With fewer files than the limit the bound is negative and
			// nothing is deleted.
			for(int i=0;i<files.length-this.maxDBBackupFiles;i++){
				final File next = files[i];
				Files.delete(next);
				log.info("db-backup file trimmed: "+next.getAbsolutePath());
			}
	        log.info("db-backup files trimmed in "+TimeUtil.getTimeDeltaInSeconds(start)+" sec");
	    }catch(final Exception e){
            log.error("can't trim db-backup files",e);
	    }
	}

    private boolean isMysqlDB(final String aDBType) {
        return "mysql".equals(aDBType);
    }

	private IDatabaseConnection getDBConnection() throws CannotGetJdbcConnectionException, DatabaseUnitException{
	    final boolean mysql=isMysqlDB(this.database);
	    // Non-mysql schemas are upper-cased with the English locale, so the result does not depend
	    // on the default locale.
	    final IDatabaseConnection con = new DatabaseConnection(DataSourceUtils.getConnection(this.dataSource),mysql?dataSource.getSchema():dataSource.getSchema().toUpperCase(Locale.ENGLISH));
	    if(mysql){
	        final DatabaseConfig config = con.getConfig();
            config.setProperty(DatabaseConfig.PROPERTY_METADATA_HANDLER, new MySqlMetadataHandler());
            config.setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new MySqlDataTypeFactory());
	    }
	    return con;
	}

	private void backupDB() throws Exception{
		if(!this.backupEnabled || !this.dbBackupScheduled){
			return;
		}
		final long start=System.currentTimeMillis();
		IDatabaseConnection dbUnitCon=null;
		ZipArchiveOutputStream out=null;
		final File file = getBackupDBFile();
		boolean written=false;
		try{
			dbUnitCon=getDBConnection();
			final DatabaseConfig config = dbUnitCon.getConfig();
            // Forward-only result sets stream the rows while they are written instead of loading
            // each table completely.
            config.setProperty(DatabaseConfig.PROPERTY_RESULTSET_TABLE_FACTORY, new ForwardOnlyResultSetTableFactory());
			final IDataSet fullDataSet = dbUnitCon.createDataSet();
			out=new ZipArchiveOutputStream(file);
			// The archive holds db.xml with the data set plus a copy of build.properties, so each
			// backup records the build that wrote it.
			out.putArchiveEntry(new ZipArchiveEntry("db.xml"));
			final XmlDataSetWriter dataSetWriter = new XmlDataSetWriter(out,"UTF-8");
			dataSetWriter.write(fullDataSet);
			out.closeArchiveEntry();
			out.putArchiveEntry(new ZipArchiveEntry("build.properties"));
			InputStream in=null;
			try{
				in = ServerDescriptorServiceImpl.class.getResourceAsStream("/de/welreren/rs/server/build.properties");
				final byte[] buf=new byte[65536];
				int len=0;
				while((len=in.read(buf,0,buf.length))>0){
					out.write(buf,0,len);
				}
			}finally{
				Streams.closeSilently(in);
				out.closeArchiveEntry();
			}
			out.finish();
			written=true;
		}finally{
			Streams.closeSilently(out);
			// Any failure before written is set removes the partly written zip, so it is not left
			// behind as a backup.
			if(!written){
				file.delete();
			}
			if(dbUnitCon!=null){
				// Closes the underlying JDBC connection before DbUnit's wrapper, and failures from
				// either are ignored.
				JDBCUtil.closeSilently(dbUnitCon.getConnection(), this.log);
				try{
					dbUnitCon.close();
				}catch(final Throwable t){}
			}
		}
		log.info("db-backup file created: "+file.getAbsolutePath()+" in "+TimeUtil.getTimeDeltaInSeconds(start)+" sec");
		trimBackupDBFiles();
		this.dbBackupScheduled=false;
	}

	/**
	 * Errors are logged, not thrown, so a caller that repeats this keeps going, and the schedule
	 * flag stays set for the next attempt.
	 */
	public void run() {
		try {
			backupDB();
		} catch (Exception e) {
			log.error("can't execute server maintenance",e);
		}
	}

	public void setDataSource(final SchemaAwareDataSource aDataSource) {
		this.dataSource = aDataSource;
	}

	public void setDbBackupDir(final String aDbBackupDirName) {
		this.dbBackupDir = new File(aDbBackupDirName);
	}

	public void setDatabase(final String aDatabase) {
		this.database = aDatabase;
	}

	public void setBackupEnabled(final boolean aBackupEnabled) {
		this.backupEnabled = aBackupEnabled;
	}

	public void setLockManager(final LockManager aLockManager) {
		this.lockManager = aLockManager;
	}

	@Override
	public void setApplicationContext(final ApplicationContext aCtx) throws BeansException {
		this.context=aCtx;
	}
}
