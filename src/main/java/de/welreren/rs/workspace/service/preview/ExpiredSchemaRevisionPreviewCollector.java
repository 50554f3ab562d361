/*
 * Removes schema-revision previews that reached a final state, READY or ERROR, and have not been
 * updated within a configurable time. run first reads the IDs of all such previews in a separate
 * short transaction. It then loads each one through the preview service and deletes it when its
 * updated time plus expireTime lies in the past. A failure on one preview is logged and the loop
 * moves on to the next. The setters must be called before run.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;

import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * deletes expired schema-revision-preview objects.
 */
public class ExpiredSchemaRevisionPreviewCollector extends RSAbstractService
{
    private SchemaRevisionPreviewDAO previewDAO;
    private SchemaRevisionPreviewService previewService;
    private AbstractPlatformTransactionManager txManager;
    /**
     * Milliseconds a final-state preview is kept after its last update. The default is 24 * 60 *
     * 60 * 1000 = 86,400,000, one day, and setExpireTime replaces it.
     */
    private long expireTime = (long)(24 * 60 * 60 * 1000);
    
    private List<String>getFinalStatePreviews() throws Exception
    {
        // Opens its own read-only SERIALIZABLE transaction, suspending any caller transaction, so
        // the ID list is read in isolation and the transaction has ended before any delete begins.
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
        def.setIsolationLevel(Isolation.SERIALIZABLE.value());
        def.setReadOnly(true);
        TransactionStatus status = txManager.getTransaction(def);
        try
        {
            List<String>result = previewDAO.selectByStates(CoreUtil.toList(
                RSSchemaRevisionPreviewStatus.READY,
                RSSchemaRevisionPreviewStatus.ERROR));
            
            txManager.commit(status);
            return result;
        }
        catch(Exception e)
        {
            txManager.rollback(status);
            throw e;
        }
        catch(Throwable t)
        {
            // Throwables that are not Exceptions also roll back, and are then wrapped so the
            // method only has to declare Exception.
            txManager.rollback(status);
            throw new Exception(t);
        }
    }
    
    public void run()
    {
        log.debug("expired schema-revision-preview collector runs...");
        try
        {
            for (String previewID : getFinalStatePreviews())
            {
                try
                {
                    // Each ID is reloaded because the preview may have been removed since the list
                    // was read; a null result is skipped.
                    RSSchemaRevisionPreview preview = previewService.getByID(previewID);
                    if (preview == null)
                    {
                        continue;
                    }
                    // preview older than expire-time (ready or error)?
                    if (System.currentTimeMillis() > (preview.getUpdated().getTime() + expireTime))
                    {
                        // The comparison is strict: with the default, a preview updated at time T
                        // survives at T + 86,400,000 ms and is deleted from T + 86,400,001 ms on.
                        log.info(new StringBuilder("expired schema-revision-preview[")
                                .append(previewID).append("] detected -> try to delete").toString());
                        // -> delete the old preview
                        previewService.delete(previewID);
                        log.info(new StringBuilder("schema-revision-preview[")
                                .append(previewID).append("] deleted").toString());
                    }
                }
                catch(Exception e)
                {
                    // Load and delete failures are logged per preview, so one bad entry does not
                    // stop the rest.
                    log.warn(new StringBuilder("can not delete schema-revision-preview[")
                        .append(previewID).append("]: ").append(e.getMessage()).toString());
                }
            }
        }
        catch (Throwable t)
        {
            // shall never come here...
            log.error("can not collect expired schema-revision-previews", t);
        }
    }
    
    public void setPreviewDAO(SchemaRevisionPreviewDAO aPreviewDAO)
    {
        previewDAO = aPreviewDAO;
    }

    public void setPreviewService(SchemaRevisionPreviewService aPreviewService)
    {
        previewService = aPreviewService;
    }

    public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
    {
        txManager = aTxManager;
    }

    public void setExpireTime(long aExpireTime)
    {
        expireTime = aExpireTime;
    }
}
