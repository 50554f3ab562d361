package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewServiceRemote;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;

import java.util.List;

/**
 * Implementation of {@link SchemaRevisionPreviewServiceRemote}.
 */
public class SchemaRevisionPreviewServiceRemoteImpl implements SchemaRevisionPreviewServiceRemote {

	/** The SchemaRevisionPreviewService. */
	private SchemaRevisionPreviewService schemaRevisionPreviewService;

	/** The SchemaRevisionService. */
	private SchemaRevisionService schemaRevisionService;

	/** The DataReaderFactory. */
	private DataReaderFactory<StorageItem> dataReaderFactory;

	/**
	 * Init Entity with Type.
	 *
	 * @param aT New entity of Type T.
	 * @return {@link RSEntityRemote}.
	 */
	private <T>RSEntityRemote<T> initRSEntityRemote(T aT) {
		RSEntityRemote<T> entity = new RSEntityRemote<T>();
		entity.setObject(aT);

		return entity;
	}

	/**
	 * Insert joined reference Objects.
	 *
	 * Inserted are:
	 * <ul>
	 * 	<li> Revision&lt;Content&gt;
	 * 	<li> preview-data, results and logs
	 * </ul>
	 *
	 * @param aEntity {@link RSEntityRemote}.
	 * @param aPreview {@link RSSchemaRevisionPreview}.
	 * @return The RSEntityRemote containing joined objects.
	 * @throws RSException on error.
	 */
	@SuppressWarnings("unchecked")
	private <T>RSEntityRemote<T> insertPreviewReferenceObjects(RSEntityRemote<T> aEntity, RSSchemaRevisionPreview aPreview) throws RSException {
		if (aPreview == null) {
			return aEntity;
		}

		Object item = null;

		// (de-)serialize joined [de.welreren.rs.workspace.api.RSRevision] in RSSchemaRevisionPreview.
		String schemaRevisionID = aPreview.getSchemaRevision();
		if (schemaRevisionID != null) {
			RSRevision<RSSchemaContent> schemaRevision = this.schemaRevisionService.getByID(schemaRevisionID);
			aEntity.add(schemaRevisionID, schemaRevision);
		}

		// (de-)serialize joined [de.welreren.rs.storage.api.StorageItem] in RSSchemaRevisionPreview.
		if (aPreview.getPreviewData() != null) {
			item = this.dataReaderFactory.getReader(null).getItem(aPreview.getPreviewData());
			aEntity.add(aPreview.getPreviewData(), item);
		}

		// (de-)serialize joined [de.welreren.rs.storage.api.StorageItem]-List in RSSchemaRevisionPreview.
		for (String next : aPreview.getResults()) {
			item = this.dataReaderFactory.getReader(null).getItem(next);
			aEntity.add(next, item);
		}

		// (de-)serialize joined [de.welreren.rs.storage.api.StorageItem]-List in RSSchemaRevisionPreview.
		for (String next : aPreview.getLogs()) {
			item = this.dataReaderFactory.getReader(null).getItem(next);
			aEntity.add(next, item);
		}

		return aEntity;
	}

	/**
	 * Returns a remotable RSEntityRemote for a RSSchemaRevisionPreview-Entity.
	 *
	 * @param aPreview {@link RSSchemaRevisionPreview}.
	 * @return {@link RSEntityRemote}, which is a holder for all joined data objects.
	 * @throws RSException on error.
	 */
	private RSEntityRemote<RSSchemaRevisionPreview> getRSEntityRemote(RSSchemaRevisionPreview aPreview) throws RSException {
		RSEntityRemote<RSSchemaRevisionPreview> entity = initRSEntityRemote(aPreview);
		entity = insertPreviewReferenceObjects(entity, aPreview);

		return entity;
	}

	/**
	 * Returns a remotable RSEntityRemote for a list-of-RSSchemaRevisionPreview-Entity.
	 *
	 * @param aPreviews List-of-{@link RSSchemaRevisionPreview}.
	 * @return {@link RSEntityRemote}, which is a holder for all joined data objects for all given SchemaRevisionPreviews.
	 * @throws RSException on error.
	 */
	private RSEntityRemote<List<RSSchemaRevisionPreview>> getRSEntityRemote(List<RSSchemaRevisionPreview> aPreviews) throws RSException {
		RSEntityRemote<List<RSSchemaRevisionPreview>> entity = initRSEntityRemote(aPreviews);

		// insert all joined-objects for each preview in list:
		// this may add a lot of objects.
		if (aPreviews != null) {
			for (RSSchemaRevisionPreview next : aPreviews) {
				entity = insertPreviewReferenceObjects(entity, next);
			}
		} else {
			return entity;
		}

		return entity;
	}

	/**
	 * Create a new SchemaRevisionPreview by given schemaRevision.
	 * Start the generation by JobService.
	 *
	 * @param aSchemaRevision ID of {@link RSRevision&lt;RSSchemaContent&gt;}.
	 * @param aTestData ID of {@link RSData}.
	 *
	 * @return {@link RSEntityRemote&lt;RSSchemaRevisionPreview&gt;}.
	 * @throws RSException on error.
	 */
	@Override
	public RSEntityRemote<RSSchemaRevisionPreview> createSchemaRevisionPreview(String aSchemaRevision, String aTestData) throws RSException {
		return getRSEntityRemote(this.schemaRevisionPreviewService.createSchemaRevisionPreview(aSchemaRevision, aTestData));
	}

	/**
	 * Create a new SchemaRevisionPreview by given production-bundle.
	 * Start the generation by JobService.
	 *
	 * @param aProductionBundle ID of {@link RSProductionBundle}.
	 * @param aTestData ID of {@link RSData}.
	 *
	 * @return {@link RSEntityRemote&lt;RSSchemaRevisionPreview&gt;}.
	 * @throws RSException on error.
	 */
	@Override
	public RSEntityRemote<RSSchemaRevisionPreview> createProductionBundlePreview(String aProductionBundle, String aTestData) throws RSException {
		return getRSEntityRemote(schemaRevisionPreviewService.createProductionBundlePreview(aProductionBundle, aTestData));
	}

	/**
	 * Return a {@link RSSchemaRevisionPreview} by ID.
	 *
	 * @param aID SchemaRevisionPreview-ID.
	 * @return {@link RSEntityRemote&lt;RSSchemaRevisionPreview&gt;}. Wrapped preview-result, holding null if not found.
	 * @throws RSException on error.
	 */
	@Override
	public RSEntityRemote<RSSchemaRevisionPreview> getByID(String aID) throws RSException {
		return getRSEntityRemote(this.schemaRevisionPreviewService.getByID(aID));
	}

	@Override
	public RSEntityRemote<List<RSSchemaRevisionPreview>> getBySchemaRevision(String aSchemaRevision) throws RSException {
		return getRSEntityRemote(this.schemaRevisionPreviewService.getBySchemaRevision(aSchemaRevision));
	}

	public void setSchemaRevisionPreviewService(SchemaRevisionPreviewService aSchemaRevisionPreviewService) {
		this.schemaRevisionPreviewService = aSchemaRevisionPreviewService;
	}

	public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
		this.schemaRevisionService = aSchemaRevisionService;
	}

	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
		this.dataReaderFactory = aDataReaderFactory;
	}

}
