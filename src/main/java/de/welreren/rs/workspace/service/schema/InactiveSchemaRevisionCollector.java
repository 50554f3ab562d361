/*
 * Deletes schema revisions that have stayed in the INACTIVE phase for longer than expireTime.
 * run() acts as the system user and lists the workspace keys via getWorkspaces() in a separate
 * read-only transaction. It then walks every schema of each workspace, fetches that schema's
 * INACTIVE revisions and deletes the expired ones one by one. Every injected collaborator,
 * including schemaRevisionService, must be set before run(). The caller's authentication is
 * restored in the finally block.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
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

public class InactiveSchemaRevisionCollector extends RSAbstractService {

    private WorkspaceDAO workspaceDAO;
    private SchemaService schemaService;
    private SchemaRevisionService schemaRevisionService;
    private AbstractPlatformTransactionManager txManager;
    /**
     * Milliseconds, compared against currentTimeMillis(). The default is 86,400,000, so a revision
     * updated at T qualifies only on a run after T + 86,400,000.
     */
    private long expireTime = 24 * 60 * 60 * 1000; // 24 Hours default

    /**
     * Opens a new serializable, read-only transaction just for selectAll(). It commits on success,
     * and on any Throwable rolls back before rethrowing, so no transaction stays open.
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
        log.debug( "inactive schema-revisions collector runs..." );
        // Saved so that the finally block can hand the thread back to the caller's identity after
        // running as the system user.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        try {
            // assume system-user
            SecurityContextHolder.getContext().setAuthentication( RSAuthenticationToken.getSystemAuthenticationToken() );

            List<String> workspaces = getWorkspaces();
            for ( String eachWorkspace: workspaces ) {

                // get all schemas
                List<RSSchema> schemas = schemaService.getByWorkspace( eachWorkspace );
                // Every schema is visited, whatever its own phase, because only the revisions are
                // filtered to INACTIVE.
                for ( RSSchema eachSchema: schemas ) {

                    // get INACTIVE schema-revisions
                    List<RSRevision<RSSchemaContent>> revisions = schemaRevisionService.getBySchemaAndPhases( eachSchema.getID(), CoreUtil.toSet( RSLifecyclePhase.INACTIVE ) );
                    for ( RSRevision<RSSchemaContent> eachRevision: revisions ) {
                        // The try covers only the age check and the deletion. An exception from
                        // getBySchemaAndPhases escapes to the outer catch and ends the whole run,
                        // not just this schema.
                        try {
                            if ( eachRevision != null && System.currentTimeMillis() > eachRevision.getUpdated().getTime() + expireTime ) {
                                log.info( "inactive schema-revision[" + eachRevision.getID() + "] detected -> try to delete" );

            	                // delete schema-revision
            	                schemaRevisionService.delete( eachRevision.getID() );
            	                log.info( "schema-revision[" + eachRevision.getID() + "] deleted" );
    	                    }
                        }
                        catch ( RSActiveReferenceException rse ) {
                            // still referenced -> just not deleteable (for the moment)
                        }
                        catch ( Exception e ) {
                            // log the exception
                            log.warn( "can not delete schema-revision[" + eachRevision.getID() + "]: " + e.getMessage() );
                        }
                    }

                }

            }

        }
        catch ( Throwable t ) {
            // Any failure while listing workspaces, schemas or revisions lands here and is logged
            // rather than propagated.
            log.error("can not collect inactive schema-revisions",t);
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

    public void setSchemaRevisionService( SchemaRevisionService aSchemaRevisionService ) {
        schemaRevisionService = aSchemaRevisionService;
    }


    public void setTransactionManager( AbstractPlatformTransactionManager aTxManager ) {
        txManager = aTxManager;
    }

    /**
     * Takes milliseconds; for example, 3,600,000 makes a revision eligible once a run starts more
     * than an hour after its last update.
     */
    public void setExpireTime(long aExpireTime) {
        expireTime = aExpireTime;
    }

}
