/*
 * Rewrites every stored schema revision by loading it and saving it back through
 * SchemaRevisionDAO, one revision per new serializable transaction. During each load and save the
 * static flag RevisionRowMapper.MIGRATION_ALLOWED is raised, then lowered again on success and on
 * failure. migrateTo16 fetches all revision IDs and migrates them in list order. The flag is
 * static, so every user of RevisionRowMapper in the same JVM sees its current value while a
 * revision is being migrated.
 */
package de.welreren.rs.workspace.service.schema.util;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;
import de.welreren.rs.workspace.service.schema.SchemaRevisionDAO;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class SchemaRevisionMigrationUtil {
	protected Log log = LogFactory.getLog(getClass());
	private final SchemaRevisionDAO schemaRevisionDAO;
	private final AbstractPlatformTransactionManager txManager;
	
	public SchemaRevisionMigrationUtil( SchemaRevisionDAO aSchemaRevisionDAO,
										AbstractPlatformTransactionManager aTxManager) {
		schemaRevisionDAO = aSchemaRevisionDAO;
		txManager = aTxManager;
	}

	public void migrateTo16() throws Exception {
		log.info("schema-revisions migrate-to-16 started");
		try {
			@SuppressWarnings("unchecked")
			List<String> schemaRevisionIDs = schemaRevisionDAO.selectAll();
			
			// Each revision commits on its own, so a failure on one ID leaves the earlier ones
			// committed and skips the rest of the list.
			for (String next:schemaRevisionIDs) {
				migrateRevisionTo16(next);
			}

		}catch (Exception e) {
			// Any failure, including the wrapped per-revision exception, is wrapped once more
			// here; the "stopped" log line is then not written.
			throw new Exception("cannot migrate schema revisions", e);
		}
		log.info("schema-revisions migrate-to-16 stopped");
	}
	
	/**
	 * REQUIRES_NEW keeps this work out of any transaction the caller already holds. The revision
	 * is loaded while migration is allowed and written back unchanged through update, and the
	 * transaction is then committed.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void migrateRevisionTo16(String aRevision) throws Exception {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        def.setIsolationLevel( Isolation.SERIALIZABLE.value() );
        def.setReadOnly(false); 
        TransactionStatus status = txManager.getTransaction(def);
        try {
        	RevisionRowMapper.MIGRATION_ALLOWED = true;
         	RSRevision<RSSchemaContent> schemaRevision = (RSRevision) schemaRevisionDAO.selectByID(aRevision);
        	schemaRevisionDAO.update(schemaRevision);
    		// The flag is lowered before commit. The catch block lowers it again for anything
    		// thrown earlier in the try.
    		RevisionRowMapper.MIGRATION_ALLOWED = false;
        	txManager.commit(status);
        }catch (Throwable t) {
        	// Catching Throwable means errors as well as exceptions restore the flag and roll back
        	// before being wrapped with the revision ID.
        	RevisionRowMapper.MIGRATION_ALLOWED = false;
        	txManager.rollback(status);
			throw new Exception("cannot migrate schema revision[" + aRevision + "]", t);
        }
	}
}
