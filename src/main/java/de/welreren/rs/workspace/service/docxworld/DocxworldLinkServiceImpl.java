/*
 * Manages stored docxworld links, each made of a contract, schema, bundle, description and
 * properties, through a DAO inside serializable Spring transactions. Create, update and delete
 * first take the DAO's exclusive lock, then read, validate, persist, write a protocol record and
 * register an after-completion callback. That callback logs and fires the created, updated or
 * deleted event only once the transaction has committed. List queries fetch IDs from the DAO, load
 * each through getByID and sort the result by creation. Every non-RSException is wrapped in an
 * RSException, so callers catch one exception type and the rollbackFor rule covers any failure.
 */
package de.welreren.rs.workspace.service.docxworld;

import de.welreren.rs.core.api.RSEntityCreatedComparator;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaService;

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
 * Public methods without their own annotation join or start a read-write serializable transaction.
 * Because each method rethrows every failure as RSException, any error rolls back all DAO and
 * protocol writes made in that transaction.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class DocxworldLinkServiceImpl extends RSService<RSDocxworldLink> implements DocxworldLinkService {

	/**
	 * Scope stamped on every protocol record this service writes.
	 */
	private static final String SCOPE = "DOCXWORLD";
	/**
	 * Upper bound on contract length, checked in validate. It is also reused to cut the
	 * description excerpt shown in the too-long-description error.
	 */
	private static final int CONTRACT_MAX_LENGTH = 100;
	/**
	 * Upper bound on description length, checked in validate.
	 */
	private static final int DESCRIPTION_MAX_LENGTH = 8000;
	
	/**
	 * Every collaborator is injected through the setters at the end of the class and is not
	 * null-checked before use.
	 */
	private DocxworldLinkDAO docxworldLinkDAO;
	private SystemService systemService;
	private SchemaService schemaService;
	private ProductionBundleService productionBundleService;
	/**
	 * Only create uses this, to set the manager's synchronization mode.
	 */
	private AbstractPlatformTransactionManager txManager;
	private ProtocolWriter protocolWriter;

	/**
	 * Builds the protocol entry for a change. The workspace is not stored on the link, so it is
	 * resolved through the link's schema. If that schema no longer exists, the
	 * RSUnknownEntityException thrown here comes after the DAO write and rolls it back.
	 */
	private RSProtocolRecord getProtocolRecord(final RSDocxworldLink aLink, final String aAction, final String aMessage) throws RSException {
		RSProtocolRecord dummyRecord = new RSProtocolRecord();
		dummyRecord.setAction(aAction);
		dummyRecord.setScope(SCOPE);
		dummyRecord.setObject(aLink.getID());
		final RSSchema schema = this.schemaService.getByID(aLink.getSchema());
		if (schema == null) {
			throw new RSUnknownEntityException("schema", aLink.getSchema());
		}
		dummyRecord.setWorkspace(schema.getWorkspace());
		dummyRecord.setMessage(aMessage);
		return dummyRecord;
	}

	/**
	 * Same record as above, with a null message.
	 */
	private RSProtocolRecord getProtocolRecord(final RSDocxworldLink aLink, final String aAction) throws RSException {
		return getProtocolRecord(aLink, aAction, null);
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#create(de.welreren.rs.workspace.api.RSDocxworldLink)
	 */
	@Override
	public RSDocxworldLink create(final RSDocxworldLink aLink) throws RSException {
		try {
			if (aLink == null) {
				throw new RSException("illegal null-docxworld-link").code("rs.docxworld-link.invalid");
			}
			// Locking before the contract-uniqueness check in validateBeforeCreate makes that
			// check and the insert below run under the DAO lock.
			this.docxworldLinkDAO.getExclusiveLock();
			// ok, create docxworld-link and initialize it
			final RSDocxworldLink docxworldLink = new RSDocxworldLink();
			docxworldLink.init();
			docxworldLink.setID(this.systemService.getNextID());
			docxworldLink.setContract(aLink.getContract());
			docxworldLink.setSchema(aLink.getSchema());
			docxworldLink.setBundle(aLink.getBundle());
			docxworldLink.setDescription(aLink.getDescription());
			docxworldLink.setProperties(aLink.getProperties());
			// Validation runs before the insert, so an invalid link throws and nothing is written.
			validateBeforeCreate(docxworldLink);
			this.docxworldLinkDAO.insert(docxworldLink);
			// The protocol record is written in the same transaction, so it commits or rolls back
			// together with the insert.
			this.protocolWriter.write(getProtocolRecord(docxworldLink, "CREATE"));
			// Changes the shared transaction manager so that synchronization is active only for
			// actual transactions. This is set on every create and affects all later transactions
			// that use this manager, not just this call.
			this.txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			// Without active synchronization no callback is registered, so the created event and
			// log line are skipped even if the insert commits.
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(final int aStatus) {
						// A rollback, for example one caused by a failure in the protocol write,
						// never reaches listeners.
						if (aStatus == STATUS_COMMITTED) {
							DocxworldLinkServiceImpl.this.log.info("docxworld-link[" + docxworldLink + "] created");
							DocxworldLinkServiceImpl.this.fireCreated(docxworldLink);
						}
					}
				});
			}
			// The returned object is the new entity with its generated ID, not aLink.
			return docxworldLink;
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			// Wraps unchecked errors and DAO exceptions, keeping the cause, so that rollbackFor
			// applies to them.
			throw new RSException(t.getMessage(), t);
		}
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSDocxworldLink getByID(final String aID) throws RSException {
		try {
			// Returns the DAO's result unchanged, so a missing ID gives whatever selectByID
			// returns for it.
			return this.docxworldLinkDAO.selectByID(aID);
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#getByContract(java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSDocxworldLink getByContract(final String aContract) throws RSException {
		try {
			// Contracts are unique among links, as enforced by create and update, so at most one
			// link matches.
			return this.docxworldLinkDAO.selectByContract(aContract);
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#getBySchema(java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public List<RSDocxworldLink> getBySchema(final String aSchema) throws RSException {
		try {
			final List<RSDocxworldLink> links = new ArrayList<RSDocxworldLink>();
			// The DAO returns IDs only, and each ID is loaded separately. This self-call bypasses
			// the Spring proxy, so it runs inside this method's transaction. No matches give an
			// empty list.
			for (final String id : this.docxworldLinkDAO.selectBySchema(aSchema)) {
				links.add(getByID(id));
			}
			// Sorting by creation gives a stable order regardless of how the DAO orders its IDs.
			Collections.sort(links, new RSEntityCreatedComparator());
			return links;
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#getByBundle(java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public List<RSDocxworldLink> getByBundle(final String aBundle) throws RSException {
		try {
			final List<RSDocxworldLink> links = new ArrayList<RSDocxworldLink>();
			for (final String id : this.docxworldLinkDAO.selectByBundle(aBundle)) {
				links.add(getByID(id));
			}
			Collections.sort(links, new RSEntityCreatedComparator());
			return links;
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#getByWorkspace(java.lang.String)
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public List<RSDocxworldLink> getByWorkspace(final String aWorkspace) throws RSException {
		try {
			final List<RSDocxworldLink> links = new ArrayList<RSDocxworldLink>();
			// Links are gathered across every schema of the workspace and then sorted once. The
			// result is therefore in creation order across schemas, not grouped by schema.
			for (final RSSchema schema : this.schemaService.getByWorkspace(aWorkspace)) {
				for (final String id : this.docxworldLinkDAO.selectBySchema(schema.getID())) {
					links.add(getByID(id));
				}
			}
			Collections.sort(links, new RSEntityCreatedComparator());
			return links;
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#getAll()
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public List<RSDocxworldLink> getAll() throws RSException {
		try {
			final List<RSDocxworldLink> links = new ArrayList<RSDocxworldLink>();
			// Loads every link one ID at a time and then sorts them by creation.
			for (final String id : this.docxworldLinkDAO.selectAll()) {
				links.add(getByID(id));
			}
			Collections.sort(links, new RSEntityCreatedComparator());
			return links;
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#update(de.welreren.rs.workspace.api.RSDocxworldLink)
	 */
	@Override
	public RSDocxworldLink update(final RSDocxworldLink aLink) throws RSException {
		try {
			if (aLink == null) {
				throw new RSException("illegal null-docxworld-link").code("rs.docxworld-link.invalid");
			}
			// The lock is taken before the current state is read and before the contract check,
			// mirroring create.
			this.docxworldLinkDAO.getExclusiveLock();
			// Changes are applied to the stored copy rather than persisting aLink, so fields the
			// caller cannot set, such as the creation data, are kept.
			final RSDocxworldLink loaded = this.docxworldLinkDAO.selectByID(aLink.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("docxworld-link", aLink.getID());
			}
			// was contract or schema or bundle changed? (this must be checked before doing updates)
			if ((aLink.getContract() != null && !(aLink.getContract().equals(loaded.getContract())) &&
				this.docxworldLinkDAO.selectByContract(aLink.getContract()) != null)) {
				// This runs only when a non-null contract differs from the stored one and is
				// already used. For example, stored "123" and given "123" skips the check, while
				// given "456" throws when another link holds "456". A null contract skips this
				// check and is rejected later in validate.
				final RSException e = new RSException("contract[{{contract}}] already exists");
				e.code("rs.docxworld-link.double-contract");
				e.add("contract", aLink.getContract());
				throw e;
			}
			// Must be computed before the setters below overwrite loaded. A change from a value to
			// null counts: stored "S1" and given null gives true, while null on both sides gives
			// false.
			final boolean isChangedSchema = (aLink.getSchema() != null && !aLink.getSchema().equals(loaded.getSchema())) ||
					(aLink.getSchema() == null && loaded.getSchema() != null);
			// Same rule as for the schema. Stored "B1" and given "TEST" gives true.
			final boolean isChangedBundle = (aLink.getBundle() != null && !aLink.getBundle().equals(loaded.getBundle())) ||
					(aLink.getBundle() == null && loaded.getBundle() != null);
			// ok, update docxworld-link
			loaded.setContract(aLink.getContract());
			// Every field is replaced, so a null description or properties value clears the stored
			// one.
			loaded.setSchema(aLink.getSchema());
			loaded.setBundle(aLink.getBundle());
			loaded.setDescription(aLink.getDescription());
			loaded.setProperties(aLink.getProperties());
			// Validation runs on the merged state. Activity is checked only for a changed schema
			// or bundle, so a link whose schema has since become inactive can still be edited if
			// the schema is kept.
			validateBeforeUpdate(loaded, isChangedSchema, isChangedBundle);
			// Marks the entity as modified before it is persisted.
			loaded.touch();
			this.docxworldLinkDAO.update(loaded);
			// The protocol record uses the merged state, so its workspace is taken from the new
			// schema.
			this.protocolWriter.write(getProtocolRecord(loaded, "UPDATE"));
			// Unlike create, this does not set the manager's synchronization mode and relies on
			// its current setting.
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(final int aTxStatus) {
						if (aTxStatus == STATUS_COMMITTED) {
							DocxworldLinkServiceImpl.this.log.info("docxworld-link[" + loaded + "] updated ");
							DocxworldLinkServiceImpl.this.fireUpdated(loaded);
						}
					}
				});
			}
			return loaded;
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#delete(java.lang.String)
	 */
	@Override
	public void delete(final String aID) throws RSException {
		try {
			// The lock is taken before the existence check, so the read and the delete see a
			// consistent state.
			this.docxworldLinkDAO.getExclusiveLock();
			final RSDocxworldLink loaded = this.docxworldLinkDAO.selectByID(aID);
			// An unknown ID is a silent no-op: nothing is deleted or protocolled and no event
			// fires.
			if (loaded != null) {
				// ok, delete docxworld-link
				this.docxworldLinkDAO.delete(aID);
				// The loaded copy still holds the schema ID, so the workspace can be resolved
				// after the row is gone. An unknown schema throws here and undoes the delete.
				this.protocolWriter.write(getProtocolRecord(loaded, "DELETE"));
				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
						@Override
						public void afterCompletion(final int aTxStatus) {
							if (aTxStatus == STATUS_COMMITTED) {
								DocxworldLinkServiceImpl.this.log.info("docxworld-link[" + loaded + "] deleted ");
								DocxworldLinkServiceImpl.this.fireDeleted(loaded);
							}
						}
					});
				}
			}
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * Throws RSException if aSchema is not active
	 * @param aSchema
	 * @throws Exception
	 */
	private void checkActiveSchema(final RSSchema aSchema) throws Exception {
		// A null phase is treated as inactive, because the comparison is made on the ACTIVE
		// constant.
		if (!RSLifecyclePhase.ACTIVE.equals(aSchema.getPhase())) {
			final RSException e = new RSException("docxworld-link contains inactive schema[{{schema}}]");
			e.code("rs.docxworld-link.invalid.inactive-schema");
			e.add("schema", aSchema.getID());
			throw e;
		}
	}

	/**
	 * Throws RSException if aProductionBundle is not active
	 * @param aProductionBundle
	 * @throws Exception
	 */
	private void checkActiveProductionBundle(final RSProductionBundle aProductionBundle) throws Exception {
		// As for schemas, a null phase counts as inactive.
		if (!RSLifecyclePhase.ACTIVE.equals(aProductionBundle.getPhase())) {
			final RSException e = new RSException("docxworld-link contains inactive production-bundle[{{bundle}}]");
			e.code("rs.docxworld-link.invalid.inactive-production-bundle");
			e.add("bundle", aProductionBundle.getID());
			throw e;
		}
	}

	/**
	 * Checks the docxworld-link to be inserted.
	 * @param aLink
	 * @throws Exception
	 */
	private void validateBeforeCreate(final RSDocxworldLink aLink) throws Exception {
		// The generic checks come first, so the contract is known to be non-null and numeric
		// before the DAO lookup below.
		validate(aLink);
		// check, if aLink contains an existing contract
		if (this.docxworldLinkDAO.selectByContract(aLink.getContract()) != null) {
			final RSException e = new RSException("contract[{{contract}}] already exists");
			e.code("rs.docxworld-link.double-contract");
			e.add("contract", aLink.getContract());
			throw e;
		}
		// check if aLink contains an existing schema
		final RSSchema schema = this.schemaService.getByID(aLink.getSchema());
		// The schema is mandatory, since a null or unknown ID gets no schema back and fails here.
		if (schema == null) {
			throw new RSUnknownEntityException("schema", aLink.getSchema());
		}
		// A new link always needs an active schema, unlike an update.
		checkActiveSchema(schema);
		// A null bundle, or "TEST" or "PRODUCTION" in any letter case, is accepted without a
		// lookup. Any other value must be an existing production bundle of the same schema that is
		// in the ACTIVE phase.
		if (aLink.getBundle() != null && !aLink.getBundle().equalsIgnoreCase("TEST") && !aLink.getBundle().equalsIgnoreCase("PRODUCTION")) {
			// check if aLink contains a non-existing bundle
			final RSProductionBundle bundle = this.productionBundleService.getByID(aLink.getBundle());
			if (bundle == null) {
				throw new RSUnknownEntityException("bundle", aLink.getBundle());
			}
			// check if aLink contains a bundle not belonging to aLink.schema
			if (!bundle.getSchema().equals(aLink.getSchema())) {
				// For example, bundle "B1" whose schema is "S2" is rejected for a link on "S1".
				throw new RSException("illegal bundle[{{bundle}}] for schema[{{schema}}]")
					.code("rs.docxworld-link.illegal-bundle")
					.add("schema", aLink.getSchema())
					.add("bundle", aLink.getBundle());
			}
			checkActiveProductionBundle(bundle);
		}
	}

	/**
	 * Checks the docxworld-link to be updated.
	 * @param aLink
	 * @throws Exception
	 */
	private void validateBeforeUpdate(final RSDocxworldLink aLink, final boolean aIsChangedSchema, final boolean aIsChangedBundle) throws Exception {
		// The same checks as for create, without the contract-uniqueness check, which update makes
		// before merging.
		validate(aLink);
		// check if aLink contains an existing schema
		final RSSchema schema = this.schemaService.getByID(aLink.getSchema());
		if (schema == null) {
			throw new RSUnknownEntityException("schema", aLink.getSchema());
		}
		// Activity is enforced only when the schema actually changed.
		if (aIsChangedSchema) {
			checkActiveSchema(schema);
		}
		if (aLink.getBundle() != null && !aLink.getBundle().equalsIgnoreCase("TEST") && !aLink.getBundle().equalsIgnoreCase("PRODUCTION")) {
			// check if aLink contains a non-existing bundle
			final RSProductionBundle bundle = this.productionBundleService.getByID(aLink.getBundle());
			if (bundle == null) {
				throw new RSUnknownEntityException("bundle", aLink.getBundle());
			}
			// check if aLink contains a bundle not belonging to aLink.schema
			if (!bundle.getSchema().equals(aLink.getSchema())) {
				throw new RSException("illegal bundle[{{bundle}}] for schema[{{schema}}]")
					.code("rs.docxworld-link.illegal-bundle")
					.add("schema", aLink.getSchema())
					.add("bundle", aLink.getBundle());
			}
			// An unchanged bundle that has since turned inactive is still accepted, but its
			// existence and schema match are always checked.
			if (aIsChangedBundle) {
				checkActiveProductionBundle(bundle);
			}
		}
	}
	
	/**
	 * Checks the docxworld-link to be inserted/updated.
	 * @param aLink
	 * @throws Exception
	 */
	private void validate(final RSDocxworldLink aLink) throws Exception {
		// check if aLink is not null
		if (aLink == null) {
			// The checks run in a fixed order: null link, empty contract, contract length,
			// description length, numeric contract, then whitespace checks. The first failure
			// wins.
			throw new RSException("illegal null-docxworld-link").code("rs.docxworld-link.invalid");
		}
		// check if aLink contains an empty contract
		if ((aLink.getContract() == null || aLink.getContract().length() == 0)) {
			throw new RSException("contract is empty").code("rs.docxworld-link.empty-contract");
		}
		// check if aLink contains a too long contract
		if (aLink.getContract() != null && aLink.getContract().length() > CONTRACT_MAX_LENGTH) {
			throw new RSException("docxworld-link contract[{{contract}}] too long -> max[{{length}}]")
				.code("rs.docxworld-link.invalid.too-long-name")
				.add("contract", aLink.getContract())
				.add("length", String.valueOf(CONTRACT_MAX_LENGTH));
		}
		// check if aLink contains a too long description
		if (aLink.getDescription() != null && aLink.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
			// The description passed this check only when it is over 8000 characters, so cutting
			// it to the first 100 characters plus "..." cannot go out of range.
			throw new RSException("docxworld-link description[{{description}}] too long -> max[{{length}}]")
				.code("rs.docxworld-link.invalid.too-long-description")
				.add("description", aLink.getDescription().substring(0, CONTRACT_MAX_LENGTH) + "...")
				.add("length", String.valueOf(DESCRIPTION_MAX_LENGTH));
		}
		// check if aLink contains a contract no valid number
		try {
			// Long.parseLong decides what counts as numeric. "00123" and "-5" pass, "12a" fails,
			// and a 20-digit string fails because it is out of the long range, even though it is
			// within the 100-character limit.
			Long.parseLong(aLink.getContract());
		} catch (final NumberFormatException e) {
			throw new RSException("contract is no valid number[{{contract}}]").code("rs.docxworld-link.invalid-contract").add("contract", aLink.getContract());
		}
		// Applied to both the contract and the description. What counts as a whitespace violation
		// is decided by ValidationUtil.
		ValidationUtil.validateNoWhitespaceCharacters(aLink.getContract());
		ValidationUtil.validateNoWhitespaceCharacters(aLink.getDescription());
	}
	
	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkService#getExclusiveLock()
	 */
	@Override
	public void getExclusiveLock() throws RSException {
		// Lets callers take the DAO lock inside their own transaction, which this method joins
		// through the class-level read-write setting.
		try {
			this.docxworldLinkDAO.getExclusiveLock();
		} catch (final RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	public void setSystemService(final SystemService aSystemService) {
		this.systemService = aSystemService;
	}

	/**
	 * The manager whose synchronization mode create sets.
	 */
	public void setTransactionManager(final AbstractPlatformTransactionManager aTxManager) {
		this.txManager = aTxManager;
	}

	public void setDocxworldLinkDAO(final DocxworldLinkDAO aDocxworldLinkDAO) {
		this.docxworldLinkDAO = aDocxworldLinkDAO;
	}

	public void setSchemaService(final SchemaService aSchemaService) {
		this.schemaService = aSchemaService;
	}

	public void setProtocolWriter(final ProtocolWriter aProtocolWriter) {
		this.protocolWriter = aProtocolWriter;
	}

	public void setProductionBundleService(final ProductionBundleService aProductionBundleService) {
		this.productionBundleService = aProductionBundleService;
	}

}
