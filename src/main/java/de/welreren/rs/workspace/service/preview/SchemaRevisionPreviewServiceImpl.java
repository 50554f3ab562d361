package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.api.RSEntityCreatedComparator;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Implementation of {@link SchemaRevisionPreviewService}.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = { RSException.class })
public class SchemaRevisionPreviewServiceImpl extends RSService<RSSchemaRevisionPreview> implements SchemaRevisionPreviewService {

	/** The SystemService. */
	private SystemService systemService;

	/** The SchemaRevisionPreviewDAO. */
	private SchemaRevisionPreviewDAO previewDAO;

	/** The TransactionManager. */
	private AbstractPlatformTransactionManager txManager;

	/** The SchemaRevisionService. */
	private SchemaRevisionService schemaRevisionService;

	/** The ProductionBundleService. */
	private ProductionBundleService productionBundleService;

	/**
	 * Create a new SchemaRevisionPreview by given aSchemaRevision.
	 * Start the generation by JobService.
	 *
	 * @param aProductionBundle ID of {@link RSProductionBundle}.
	 * @param aTestData ID of {@link RSData}.
	 * @throws RSException on error.
	 */
	@Override
	public RSSchemaRevisionPreview createProductionBundlePreview(String aProductionBundle, String aTestData) throws RSException {

		RSProductionBundle productionBundle = productionBundleService.getByID(aProductionBundle);
		if (productionBundle == null) {
			throw new RSUnknownEntityException("production-bundle",  aProductionBundle);
		}

		return doCreatePreview(productionBundle.getSchemaRevision(), aTestData, aProductionBundle);
	}

	/**
	 * Create a new SchemaRevisionPreview by given aSchemaRevision.
	 * Start the generation by JobService.
	 *
	 * @param aSchemaRevision ID of {@link RSSchemaRevision}.
	 * @param aTestData ID of {@link RSData}.
	 * @throws RSException on error.
	 */
	@Override
	public RSSchemaRevisionPreview createSchemaRevisionPreview(String aSchemaRevision, String aTestData) throws RSException {
		return doCreatePreview(aSchemaRevision, aTestData, null);
	}

	private RSSchemaRevisionPreview doCreatePreview(final String aSchemaRevision, String aTestData, String aProductionBundle) throws RSException {
		try {
			RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(aSchemaRevision);
			if (schemaRevision == null) {
				throw new RSUnknownEntityException("schema-revision", aSchemaRevision);
			}

			final RSSchemaRevisionPreview preview = new RSSchemaRevisionPreview();
			preview.init();
			preview.setID(systemService.getNextID());
			preview.setSchemaRevision(aSchemaRevision);
			preview.setTestData(aTestData);
			preview.setStatus(RSSchemaRevisionPreviewStatus.GENERATING);

			preview.getProperties().setProperty("PRODUCTION-BUNDLE", aProductionBundle);

			previewDAO.insert(preview);

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					/**
					 * After successful Transaction-Commit, fire Operations on RSEntityEvent-Subscribers.
					 * @param aStatus {@link org.springframework.transaction.support.TransactionSynchronization}-Constant representing the actual Transaction-Status.
					 */
					@Override
					public void afterCompletion(int aStatus) {
						if (aStatus == STATUS_COMMITTED) {
							log.info(new StringBuilder().
									append("schema-revision-preview[").append(preview).append("] created").
									toString());

							SchemaRevisionPreviewServiceImpl.this.fireCreated(preview);
						}
					}
				});
			}

			return preview;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Return a SchemaRevisionPreview by given ID.
	 * Returns null if not found.
	 *
	 * @param aID ID of SchemaRevisionPreview.
	 * @return {@link RSSchemaRevisionPreview}.
	 * @throws RSException on error.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = { RSException.class })
	public RSSchemaRevisionPreview getByID(String aID) throws RSException {
		try {
			return this.previewDAO.selectByID(aID);
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Return list of SchemaRevisionPreview by a SchemaRevision.
	 *
	 * @param aSchemaRevision {@link RSSchemaRevision}.
	 * @return List-of-{@link RSSchemaRevisionPreview}.
	 * @throws RSException on error.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = { RSException.class })
	public List<RSSchemaRevisionPreview> getBySchemaRevision(String aSchemaRevision) throws RSException {
		try {
			List<RSSchemaRevisionPreview> previews = new ArrayList<RSSchemaRevisionPreview>();
			for (String next : this.previewDAO.selectBySchemaRevision(aSchemaRevision)) {
				previews.add(getByID(next));
			}

			Collections.sort(previews, new RSEntityCreatedComparator());
			return previews;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Update a RSSchemaRevisionPreview.
	 *
	 * @param aPreview {@link RSSchemaRevisionPreview} used for update-data.
	 * @return {@link RSSchemaRevisionPreview}.
	 * @throws RSException on error.
	 */
	@Override
	public RSSchemaRevisionPreview update(RSSchemaRevisionPreview aPreview) throws RSException {
		try {
			if (aPreview == null) {
				throw new RSException("illegal null-schema-revision-preview").
					code("rs.schema-revision-preview.invalid");
			}

			this.previewDAO.getExclusiveLock();

			final RSSchemaRevisionPreview loaded = this.previewDAO.selectByID(aPreview.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision-preview", aPreview.getID());
			}

			if (!loaded.getStatus().equals(RSSchemaRevisionPreviewStatus.GENERATING)) {
				throw new RSException("can only update in status [GENERATING]").
					code("rs.schema-revision-preview.invalid-update-status");
			}

			if (loaded.getRsJob() != null && !loaded.getRsJob().equals(aPreview.getRsJob())) {
				throw new RSException(new StringBuilder().
						append("cannot update to rsjob[").append(aPreview.getRsJob()).append("]").
						append(" -> already have rsjob[").append(loaded.getRsJob()).append("]").
						toString());
			}

			loaded.setRsJob(aPreview.getRsJob());
			loaded.setStatus(aPreview.getStatus());
			loaded.setPreviewData(aPreview.getPreviewData());
			loaded.setProperties(aPreview.getProperties());
			loaded.touch();

			this.previewDAO.update(loaded);

			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					/**
					 * After successful Transaction-Commit, fire Operations on RSEntityEvent-Subscribers.
					 * @param aStatus {@link org.springframework.transaction.support.TransactionSynchronization}-Constant representing the actual Transaction-Status.
					 */
					@Override
					public void afterCompletion(int aStatus) {
						if (aStatus == STATUS_COMMITTED) {
							log.info(new StringBuilder().
									append("schema-revision-preview[").append(loaded).append("] updated ").
									toString());

							SchemaRevisionPreviewServiceImpl.this.fireUpdated(loaded);
						}
					}
				});
			}

			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Delete SchemaRevisionPreview by ID.
	 *
	 * In states {READY, ERROR} can delete a SchemaRevisionPreview.
	 *
	 * @param aID ID of SchemaRevisionPreview.
	 * @throws RSException on error.
	 */
	@Override
	public void delete(String aID) throws RSException {
		try {
			this.previewDAO.getExclusiveLock();

			final RSSchemaRevisionPreview loaded = this.previewDAO.selectByID(aID);
			if (loaded != null) {
				if (!loaded.getStatus().equals(RSSchemaRevisionPreviewStatus.READY) &&
					!loaded.getStatus().equals(RSSchemaRevisionPreviewStatus.ERROR)) {

					throw new RSException("can only delete in states [READY,ERROR]").
						code("rs.schema-revision-preview.invalid-delete-status");
				}

				// ----------------------------------
				// delete SchemaRevisionPreview
				// ----------------------------------
				this.previewDAO.delete(aID);

				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
						/**
						 * After successful Transaction-Commit, fire Operations on RSEntityEvent-Subscribers.
						 * @param aStatus {@link org.springframework.transaction.support.TransactionSynchronization}-Constant representing the actual Transaction-Status.
						 */
						@Override
						public void afterCompletion(int aStatus) {
							if (aStatus == STATUS_COMMITTED) {
								log.info(new StringBuilder().
										append("schema-revision-preview[").append(loaded).append("] deleted ").
										toString());

								SchemaRevisionPreviewServiceImpl.this.fireDeleted(loaded);
							}
						}
					});
				}
			}
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Set systemService-Property by Spring.
	 *
	 * @param aSystemService {@link SystemService}.
	 */
	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}

	/**
	 * Set previewDAO-Property by Spring.
	 *
	 * @param aPreviewDAO {@link SchemaRevisionPreviewDAO}.
	 */
	public void setPreviewDAO(SchemaRevisionPreviewDAO aPreviewDAO) {
		previewDAO = aPreviewDAO;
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
	 * Set the schemaRevisionService-Property by Spring.
	 *
	 * @param aSchemaRevisionService The new schemaRevisionService.
	 */
	public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
		schemaRevisionService = aSchemaRevisionService;
	}

	/**
	 * Set the productionBundleService-Property by Spring.
	 *
	 * @param aProductionBundleService The new productionBundleService.
	 */
	public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
		productionBundleService = aProductionBundleService;
	}

}
