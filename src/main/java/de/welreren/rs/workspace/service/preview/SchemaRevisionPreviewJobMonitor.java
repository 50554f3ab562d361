/*
 * Keeps schema-revision previews in step with the jobs that generate them. On the event path,
 * onEntityEvent passes update events for TERMINATED jobs to onJobTerminated. That method finds the
 * preview through the job's SCHEMA-REVISION-PREVIEW-ID property and stores the job result in it as
 * READY or ERROR. run is a polling fallback: it reads the IDs of GENERATING previews in a short
 * transaction and reloads each one. After the grace times it either marks the preview ERROR when
 * its job is unknown or handles the job's termination itself.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;

import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Monitors started rs-jobs for the generation of schema-revision-previews.
 */
public class SchemaRevisionPreviewJobMonitor extends RSAbstractService
    implements Runnable
{
    /**
     * 300,000 ms is five minutes. In run, previews whose time delta from their updated time
     * is still below this are skipped.
     */
    private static final long EXPECTED_JOB_PROCESSING_TIME = 300000L;
    /**
     * Grace time for a TERMINATED job whose event was not handled. The check in run uses a strict
     * greater-than, so a delta of exactly 300,000 ms is still left alone and 300,001 ms triggers
     * handling.
     */
    private static final long EXPECTED_JOB_TERMINATED_EVENT_PROCESSING_TIME =
        300000L;

    private SchemaRevisionPreviewService schemaRevisionPreviewService;
    private AbstractPlatformTransactionManager txManager;
    private SchemaRevisionPreviewDAO schemaRevisionPreviewDAO;
    private JobService jobService;
    
    /**
     * Copies a terminated job's result into the preview and persists it. The job properties must
     * contain TERMINATED. Its value OK makes the preview READY and requires PREVIEW-DATA, ERROR
     * makes it ERROR and copies any error entries, and any other value throws. VALIDATION-MESSAGES
     * and rs-dir-name are copied in both accepted cases.
     */
    private void updateSchemaRevisionPreview(
        RSJob aJob, RSSchemaRevisionPreview aPreview) throws Exception
    {
        RSProperties p = aJob.getProperties();
        if (!p.containsKey("TERMINATED"))
            throw new Exception("invalid worker result: no termination-flag");
        RSProperties resultProperties = new RSProperties();
        // transfer infos from passed job-properties
        resultProperties.put(
            "VALIDATION-MESSAGES", p.get("VALIDATION-MESSAGES"));
        resultProperties.put("rs-dir-name",
            p.get("rs-dir-name")); // schema-revision-key for
                                   // TXFormProduction/ValidatorProduction
        if (p.getProperty("TERMINATED").equals("OK"))
        {
            // worker terminated ok -> determine preview xml-data
            String previewData = p.getProperty("PREVIEW-DATA");
            if (previewData == null)
                throw new Exception("worker terminated without preview-data");
            aPreview.setPreviewData(previewData);
            // transfer data
            // keys 'PREVIEW-DATA / XML-[1,..], PDF-[1,..] / TEXT, HTML and FILE
            for (String key : p.keySet())
            {
                // startsWith also matches the key PREVIEW-DATA itself, so the raw preview data is
                // stored both through setPreviewData and in the result properties.
                if (key.startsWith("PREVIEW-DATA"))
                {
                    resultProperties.put(key, p.getProperty(key));
                }
            }
            // Job ID and READY status are set before update is called, so both are stored in the
            // same update as the result properties.
            aPreview.setRsJob(aJob.getID());
            aPreview.setStatus(RSSchemaRevisionPreviewStatus.READY);
            // add logs
            for (String key : p.keySet())
            {
                // Log entries are copied by the same prefix rule in both the OK and the ERROR
                // branch.
                if (key.startsWith("LOG-DATA"))
                {
                    resultProperties.put(key, p.getProperty(key));
                }
            }
            // add the result-properties
            aPreview.addProperties(resultProperties);
            // update the preview finally
            schemaRevisionPreviewService.update(aPreview);
        }
        else if (p.getProperty("TERMINATED").equals("ERROR"))
        {
            // worker terminated with error -> add exception-data
            aPreview.setRsJob(aJob.getID());
            aPreview.setStatus(RSSchemaRevisionPreviewStatus.ERROR);
            // add logs
            for (String key : p.keySet())
            {
                if (key.startsWith("LOG-DATA"))
                {
                    resultProperties.put(key, p.getProperty(key));
                }
            }
            // add error-strings
            if (p.getProperty("ERROR") != null)
            {
                // Each error entry is copied only when present in the job properties.
                resultProperties.setProperty("ERROR", p.getProperty("ERROR"));
            }
            if (p.getProperty("ERROR-CODE") != null)
            {
                resultProperties.setProperty("ERROR-CODE",
                    p.getProperty("ERROR-CODE"));
            }
            if (p.getProperty("ERROR-TEMPLATE") != null)
            {
                resultProperties.setProperty("ERROR-TEMPLATE",
                    p.getProperty("ERROR-TEMPLATE"));
            }
            // ERROR-PROPERTIES is transferred with get and put rather than getProperty, keeping
            // the value exactly as it was stored in the job properties.
            if (p.getProperty("ERROR-PROPERTIES") != null)
            {
                // add properties from e.g. a failed TXForm-Referenceresolver
                resultProperties.put("ERROR-PROPERTIES",
                    p.get("ERROR-PROPERTIES"));
            }
            // add the result-properties
            aPreview.addProperties(resultProperties);
            // update the preview finally
            schemaRevisionPreviewService.update(aPreview);
        }
        else
        {
            // Any TERMINATED value other than OK or ERROR is rejected. The collected result
            // properties are discarded, and onJobTerminated then sets the preview to ERROR.
            throw new Exception("worker terminated with error");
        }
    }
    
    /**
     * Handles one terminated job. Jobs without a SCHEMA-REVISION-PREVIEW-ID property are ignored,
     * and a missing preview is only logged. If updating fails, the preview is saved again with the
     * job ID and ERROR status but without the result properties. Called both from the event path
     * and from run.
     */
    private void onJobTerminated(RSJob aJob)
    {
        String previewID =
            aJob.getProperty("SCHEMA-REVISION-PREVIEW-ID");
        if (previewID == null)
            return; // not a schema-revision-preview job...
        RSSchemaRevisionPreview loaded = null;
        try
        {
            loaded = schemaRevisionPreviewService
                .getByID(previewID);
            if (loaded == null)
            {
                log.warn(new StringBuilder("rs-job[")
                    .append(aJob.getID())
                    .append("] terminated, but can not load matching ")
                    .append("schema-revision-preview[").append(previewID)
                    .append("] object").toString());
                return;
            }
            updateSchemaRevisionPreview(aJob, loaded);
        }
        catch(Exception e)
        {
            log.warn(new StringBuilder(
                "can not handle rs-job[").append(aJob.getID())
                .append("] termination: ").append(e.getMessage())
                .append(" -> try to set schema-revision-preview[")
                .append(previewID).append("] status to ERROR").toString());
            // The fallback is only possible when the preview was loaded; if getByID itself threw,
            // loaded is still null and only the warning remains.
            if (loaded != null)
            {
                try
                {
                    loaded.setRsJob(aJob.getID());
                    loaded.setStatus(RSSchemaRevisionPreviewStatus.ERROR);
                    schemaRevisionPreviewService.update(loaded);
                }
                catch(Throwable t)
                {
                    // A failing fallback update is logged and swallowed.
                    log.warn(new StringBuilder("cannot set schema-revision-")
                        .append("preview[").append(previewID)
                        .append("] status to ERROR: ").append(t.getMessage())
                        .toString());
                }
            }
        }
    }
    
    /**
     * Only a TERMINATED job status leads to termination handling; every other status is ignored.
     */
    private void onUpdateEvent(RSEntityEvent<RSJob> aEvent) throws Exception
    {
        RSJobStatus status = aEvent.entity.getStatus();
        switch (status)
        {
            case TERMINATED:
            {
                onJobTerminated(aEvent.entity);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Entry point for job entity events. Only event code 32 is handled, as an update, and other
     * codes are ignored. Any exception from handling is logged rather than passed back to the
     * sender.
     */
    public void onEntityEvent(RSEntityEvent<RSJob> aEvent)
    {
        try
        {
            switch (aEvent.event)
            {
                case 32: // update event
                    onUpdateEvent(aEvent);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Reads the IDs of all GENERATING previews in a new read-only SERIALIZABLE transaction and
     * commits it before returning, so the per-preview work in run happens outside it. On any
     * failure the transaction is rolled back and the throwable is rethrown.
     */
    private List<String>selectSchemaRevisionPreviewIDs() throws Throwable
    {
        // get SERIALIZABLE-Lock (avoids concurrent tx and only the update
        // is blocking)
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(DefaultTransactionDefinition.
            PROPAGATION_REQUIRES_NEW);
        def.setIsolationLevel(Isolation.SERIALIZABLE.value());
        def.setReadOnly(true);
        TransactionStatus status = txManager.getTransaction(def);
        try
        {
            // select all currently working/scanned previews
            List<String>schemaRevisionPreviewIDs =
                schemaRevisionPreviewDAO.selectByStatus(
                    RSSchemaRevisionPreviewStatus.GENERATING);
            // and release the lock
            txManager.commit(status);
            return schemaRevisionPreviewIDs;
        }
        catch(Throwable t)
        {
            txManager.rollback(status);
            throw t;
        }
    }
    
    /**
     * Fallback for previews whose job termination was not handled by the event path. Only previews
     * still GENERATING, with a job ID and at least five minutes past their update, are checked.
     */
    @Override
    public void run()
    {
        log.debug("schema-revision-preview-job-monitor runs...");
        try
        {
            for (String previewID : selectSchemaRevisionPreviewIDs())
            {
                try
                {
                    // Each preview is reloaded and its status checked again, because it may have
                    // changed or disappeared since the ID list was read.
                    RSSchemaRevisionPreview preview =
                        schemaRevisionPreviewService.getByID(previewID);
                    if (preview == null)
                        continue; // unexpected!!!
                    if (!RSSchemaRevisionPreviewStatus.GENERATING.equals(
                            preview.getStatus()))
                        continue; // not usable as well
                    // Previews without a job ID are skipped, since there is no job to look up.
                    if (preview.getRsJob() == null)
                    {
                        continue;
                    }
                    // Example: a delta of 299,999 ms is skipped, 300,000 ms is checked.
                    if (preview.getTimeDelta(
                            preview.getUpdated()) < EXPECTED_JOB_PROCESSING_TIME)
                    {
                        continue; // skip processings still in their expected time!
                    }
                    // seems to be a valid preview, which can be handled
                    RSJob job = jobService.getByID(preview.getRsJob());
                    // When the job service returns no job for the ID, the preview is set to ERROR
                    // and saved; its result properties stay unchanged.
                    if (job == null)
                    {
                        log.info(new StringBuilder("unknown job[")
                                .append(preview.getRsJob())
                                .append("] in preview[")
                                .append(previewID)
                                .append("]").toString());
                        // unknown job id... stay in generating?
                        // ->  set to error
                        preview.setStatus(RSSchemaRevisionPreviewStatus.ERROR);
                        schemaRevisionPreviewService.update(preview);
                    }
                    else if (RSJobStatus.TERMINATED.equals(job.getStatus()))
                    {
                        // Jobs that are not TERMINATED are left alone. A TERMINATED job is only
                        // handled again once its termination is older than the grace time, giving
                        // the event path time to finish first.
                        if (job.getTimeDelta(job.getTerminated()) >
                                EXPECTED_JOB_TERMINATED_EVENT_PROCESSING_TIME)
                        {
                            // data handling seems to hang..
                            log.warn(new StringBuilder("job[")
                                .append(job.getID())
                                .append("] in preview[")
                                .append(previewID)
                                .append("] terminated long ago -> try to")
                                .append(" handle the termination").toString());
                            onJobTerminated(job);
                        }
                    }
                }
                catch(Throwable t)
                {
                    // Per-preview failures are logged as warnings and the loop continues; only a
                    // failure to read the ID list reaches the outer handler.
                    log.warn(new StringBuilder("error handling schema-revision-")
                            .append("preview[").append(previewID).append("] -> ")
                            .append(t.getMessage()).toString());
                }
            }
        }
        catch (Throwable t)
        {
            log.error(new StringBuilder("error handling schema-revision-")
                    .append("previews -> ").append(t.getMessage())
                    .toString(), t);
        }
    }

    /**
     * The setters must all be called before run or onEntityEvent is used. txManager and
     * schemaRevisionPreviewDAO are used only by the ID query in run, and jobService only by run.
     */
    public void setSchemaRevisionPreviewService(
        SchemaRevisionPreviewService aSchemaRevisionPreviewService)
    {
        schemaRevisionPreviewService = aSchemaRevisionPreviewService;
    }

    public void setTransactionManager(
        AbstractPlatformTransactionManager aTxManager)
    {
        txManager = aTxManager;
    }

    public void setSchemaRevisionPreviewDAO(
        SchemaRevisionPreviewDAO aSchemaRevisionPreviewDAO)
    {
        schemaRevisionPreviewDAO = aSchemaRevisionPreviewDAO;
    }

    public void setJobService(JobService aJobService)
    {
        jobService = aJobService;
    }
}
