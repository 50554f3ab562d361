package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;

import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Job-Scheduler for SchemaRevisionPreview-Generation-Jobs.
 */
public class SchemaRevisionPreviewJobScheduler extends RSAbstractService implements Runnable {

	/** Job-Realm for SchemaRevisionPreview-Jobs. */
	public static final String SCHEMA_REVISION_PREVIEW_REALM = "SCHEMA-REVISION-PREVIEW";

	/** Property-Key in RSJob for SchemaRevisionPreview-ID. */
	public static final String SCHEMA_REVISION_PREVIEW_ID_KEY = "SCHEMA-REVISION-PREVIEW-ID";

	/** Timeout for scheduling jobs. */
	private static final long SCHEDULING_TIMEOUT = 1000 * 60 * 5;

	/** The JobService. */
	private JobService jobService;

	/** The TransactionManager. */
	private AbstractPlatformTransactionManager txManager;

	/** The SchemaRevisionPreviewService. */
	private SchemaRevisionPreviewService schemaRevisionPreviewService;

	/** The SchemaRevisionPreviewDAO. */
	private SchemaRevisionPreviewDAO schemaRevisionPreviewDAO;

	/**
	 * Schedule RSJob for a new created SchemaRevisionPreview.
	 *
	 * @param aPreview {@link RSSchemaRevisionPreview} used for updating preview.
	 *
	 * @throws RSException on error.
	 */
	private void scheduleJob(RSSchemaRevisionPreview aPreview) throws RSException {
		RSJob job = new RSJob();
		job.setRealm(SCHEMA_REVISION_PREVIEW_REALM);

		RSProperties properties = new RSProperties();
		properties.setProperty(SCHEMA_REVISION_PREVIEW_ID_KEY, aPreview.getID());

		job.setProperties(properties);

		try {
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
			def.setIsolationLevel(Isolation.SERIALIZABLE.value());
			def.setReadOnly(false);

			TransactionStatus status = txManager.getTransaction(def);
			try {
				log.info(new StringBuilder().
						append("try to schedule job for schema-revision-preview[").append(aPreview.getID()).append("]").
						toString());

				job = jobService.schedule(job);

				aPreview.setRsJob(job.getID());
				schemaRevisionPreviewService.update(aPreview);

				txManager.commit(status);

			} catch (Throwable t) {
				txManager.rollback(status);
				throw t;
			}
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
	}

	/**
	 * Schedule RSJob for a new created SchemaRevisionPreview.
	 *
	 * @param aEvent {@link RSEntityEvent}.
	 */
	public void onEntityEvent(RSEntityEvent<RSSchemaRevisionPreview> aEvent) {
		try {
			// 16: created-event
			if (16 == aEvent.event) {
				scheduleJob(aEvent.entity);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Select IDs of SchemaRevisionPreviews with status GENERATING.
	 *
	 * @return List-of-String with selected SchemaRevisionPreview-IDs.
	 * @throws Throwable on error.
	 */
	private List<String> selectSchemaRevisionPreviewIDs() throws Throwable {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(true);

		TransactionStatus status = txManager.getTransaction(def);
		try {
			List<String> schemaRevisionPreviewIDs = schemaRevisionPreviewDAO.selectByStatus(RSSchemaRevisionPreviewStatus.GENERATING);
			txManager.commit(status);
			return schemaRevisionPreviewIDs;
		} catch (Throwable t) {
			txManager.rollback(status);
			throw t;
		}
	}

	/**
	 * Run a job that checks for schema-revision-preview without job-id where
	 * the GENERATING-state is set for some time and sets such previews into
	 * state ERROR.
	 * @see de.welreren.rs.job.api.job.JobService
	 *
	 */
	@Override
	public void run() {
		log.debug("schema-revision-preview-job-scheduler runs...");

		try {

			List<String> schemaRevisionPreviewIDs = selectSchemaRevisionPreviewIDs();

			for (String schemaRevisionPreviewID : schemaRevisionPreviewIDs) {
				try {
					RSSchemaRevisionPreview preview = schemaRevisionPreviewService.getByID(schemaRevisionPreviewID);

					// no preview generation without a rsjob instance!
					if (preview != null && RSSchemaRevisionPreviewStatus.GENERATING.equals(preview.getStatus()) && preview.getRsJob() == null) {
						// generating for some time?
						if (preview.getTimeDelta(preview.getUpdated()) > SCHEDULING_TIMEOUT) {
							log.info(new StringBuilder().
									append("detected schema-revision-preview[").append(preview.getID()).append("]").
									append(" without job-id for a long time -> preview failed").
									toString());

							preview.setStatus(RSSchemaRevisionPreviewStatus.ERROR);
							schemaRevisionPreviewService.update(preview);
						}
					}
				} catch (Throwable t) {
					log.warn(new StringBuilder().
							append("error handling schema-revision-preview[").append(schemaRevisionPreviewID).append("]: ").
							append(t.getMessage()).
							toString());
				}
			}
		} catch (Throwable t) {
			log.error(new StringBuilder().
					append("error handling schema-revision-previews: ").
					append(t.getMessage()).
					toString(),
					t);
		}
	}

	/**
	 * Set jobService-Property by Spring.
	 *
	 * @param aJobService {@link JobService}.
	 */
	public void setJobService(JobService aJobService) {
		jobService = aJobService;
	}

	/**
	 * Set the transactionManager-Property by Spring.
	 *
	 * @param aTxManager The new transactionManager.
	 */
	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	/**
	 * Set the schemaRevisionPreviewService-Property by Spring.
	 *
	 * @param aSchemaRevisionPreviewService The new schemaRevisionPreviewService.
	 */
	public void setSchemaRevisionPreviewService(SchemaRevisionPreviewService aSchemaRevisionPreviewService) {
		schemaRevisionPreviewService = aSchemaRevisionPreviewService;
	}

	/**
	 * Set the DAO for SchemaRevisionPreview-Entities.
	 *
	 * @param aSchemaRevisionPreviewDAO Inject by Spring.
	 */
	public void setSchemaRevisionPreviewDAO(SchemaRevisionPreviewDAO aSchemaRevisionPreviewDAO) {
		schemaRevisionPreviewDAO = aSchemaRevisionPreviewDAO;
	}

}
