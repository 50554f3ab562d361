package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;

import java.util.List;

/**
 * Implements security for service-methods SchemaRevisionPreviewService.
 */
public class SchemaRevisionPreviewServiceSecured implements SchemaRevisionPreviewService {

	/** The target-service. */
	private SchemaRevisionPreviewService target;

	/** The SchemaRevisionService. */
	private SchemaRevisionService schemaRevisionServiceSecured;

	/** The ProductionBundleService. */
	private ProductionBundleService productionBundleServiceSecured;

	@Override
	public RSSchemaRevisionPreview createSchemaRevisionPreview(String aSchemaRevision, String aTestData) throws RSException {

		// check SchemaRevision - the secured service denies access
		schemaRevisionServiceSecured.getByID(aSchemaRevision);

		return this.target.createSchemaRevisionPreview(aSchemaRevision, aTestData);
	}

	@Override
	public RSSchemaRevisionPreview createProductionBundlePreview(String aProductionBundle, String aTestData) throws RSException {
		productionBundleServiceSecured.getByID(aProductionBundle);

		return this.target.createProductionBundlePreview(aProductionBundle, aTestData);
	}

	@Override
	public void delete(String aID) throws RSException {
		// no security for deleting a SchemaRevisionPreview
		this.target.delete(aID);
	}

	@Override
	public RSSchemaRevisionPreview getByID(String aID) throws RSException {
		RSSchemaRevisionPreview preview = this.target.getByID(aID);
		if (preview == null) {
			return null;
		}

		String productionBundleID = preview.getProperty("PRODUCTION-BUNDLE");
		if (productionBundleID != null) {
			// check ProductionBundle - the secured service denies access
			productionBundleServiceSecured.getByID(productionBundleID);
		} else {
			// check SchemaRevision - the secured service denies access
			schemaRevisionServiceSecured.getByID(preview.getSchemaRevision());
		}

		return preview;
	}

	@Override
	public List<RSSchemaRevisionPreview> getBySchemaRevision(String aSchemaRevision) throws RSException {
		// check SchemaRevision - the secured service denies access
		schemaRevisionServiceSecured.getByID(aSchemaRevision);

		return this.target.getBySchemaRevision(aSchemaRevision);
	}

	@Override
	public RSSchemaRevisionPreview update(RSSchemaRevisionPreview aSchemaRevisionPreview) throws RSException {
		// no security for updating a SchemaRevisionPreview
		return this.target.update(aSchemaRevisionPreview);
	}

	/**
	 * Set target-Property by Spring.
	 *
	 * @param aTarget the target-service.
	 */
	public void setTarget(SchemaRevisionPreviewService aTarget) {
		this.target = aTarget;
	}

	public void setSchemaRevisionServiceSecured(SchemaRevisionService aSchemaRevisionServiceSecured) {
		this.schemaRevisionServiceSecured = aSchemaRevisionServiceSecured;
	}

	public void setProductionBundleServiceSecured(ProductionBundleService aProductionBundleServiceSecured) {
		this.productionBundleServiceSecured = aProductionBundleServiceSecured;
	}

}
