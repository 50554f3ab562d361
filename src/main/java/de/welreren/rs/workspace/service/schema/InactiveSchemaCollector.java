/*
 * Deletes schemas that have stayed in the INACTIVE lifecycle phase for longer than expireTime.
 * run() switches the thread to the system identity and fetches the workspace keys through
 * getWorkspaces(), which uses its own read-only transaction. For each workspace it asks
 * schemaService for the INACTIVE schemas and deletes the old ones one at a time. All four setters
 * must be called before run(), because run() uses every injected collaborator. The caller's
 * authentication is put back however run() ends.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class InactiveSchemaCollector extends RSAbstractService {

    private WorkspaceDAO workspaceDAO;
    private SchemaService schemaService;
    private AbstractPlatformTransactionManager txManager;
    /**
     * Age threshold in milliseconds, because it is added to Date.getTime() and compared with
     * currentTimeMillis(). 24*60*60*1000 = 86,400,000, so a schema last updated at T is deleted
     * only by a run that starts after T + 86,400,000.
     */
    private long expireTime = 24 * 60 * 60 * 1000; // 24 Hours default

    /**
     * Reads the workspace list in a new serializable, read-only transaction that is separate from
     * any transaction already on the thread. On any failure it rolls back before rethrowing, so
     * the transaction is never left open.
     */
    protected List<String> getWorkspaces() throws Throwable {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        def.setIsolationLevel(Isolation.SERIALIZABLE.value());
        def.setReadOnly(true);

        TransactionStatus txs = txManager.getTransaction(def);
        try {

            List<String> result = workspaceDAO.selectAll();

            txManager.commit(txs);
            return result;

        } catch (Throwable t) {
            txManager.rollback(txs);
            throw t;
        }

    }

    public void run() {
        log.debug( "inactive schemas collector runs..." );
        // Kept so that the finally block can restore the caller's identity; without it the system
        // token would stay on this thread.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        try {
            // assume system-user
            SecurityContextHolder.getContext().setAuthentication( RSAuthenticationToken.getSystemAuthenticationToken() );

            List<String> workspaces = getWorkspaces();
            for ( String eachWorkspace: workspaces ) {

                // get schemas in INACTIVE phase
                List<RSSchema> schemas = schemaService.getByWorkspaceAndPhases( eachWorkspace, CoreUtil.toSet( RSLifecyclePhase.INACTIVE ) );
                for ( RSSchema eachSchema: schemas ) {
                    // Each schema has its own try, so one failed deletion does not stop the rest.
                    // A schema that is still referenced is skipped silently and is left for a
                    // later run.
                    try {
                        if ( eachSchema != null && System.currentTimeMillis() > eachSchema.getUpdated().getTime() + expireTime ) {
                            log.info( "inactive schema[" + eachSchema.getID() + "] detected -> try to delete" );

                            // delete schema
                            // InactiveSchemaRevisionCollector is NOT used here !!
                            schemaService.delete( eachSchema.getID() );
                            log.info( "schema[" + eachSchema.getID() + "] deleted" );
                        }
                    }
                    catch ( RSActiveReferenceException rse ) {
                        // still referenced -> just not deleteable (for the moment)
                    }
                    catch ( Exception e ) {
                        // log the exception
                        log.warn( "can not delete schema[" + eachSchema.getID() + "]: " + e.getMessage() );
                    }
                }

            }

        }
        catch ( Throwable t ) {
            // Reached when listing the workspaces or the schemas fails, which ends the whole run.
            // The error is logged, not thrown to the caller.
            log.error("can not collect inactive schemas",t);
        }
        finally {
            SecurityContextHolder.getContext().setAuthentication(auth);
        }
    }

    public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO) {
        workspaceDAO = aWorkspaceDAO;
    }

    public void setSchemaService(SchemaService aSchemaService) {
        schemaService = aSchemaService;
    }

    public void setTransactionManager( AbstractPlatformTransactionManager aTxManager ) {
        txManager = aTxManager;
    }

    /**
     * Takes milliseconds; for example, 3,600,000 lets a schema be deleted once a run starts more
     * than an hour after its last update.
     */
    public void setExpireTime(long aExpireTime) {
        expireTime = aExpireTime;
    }
}
