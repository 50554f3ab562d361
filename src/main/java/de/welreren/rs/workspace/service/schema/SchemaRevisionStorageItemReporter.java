/*
 * Background reporter that, for each workspace, walks every schema and all of its revisions and
 * collects each data locator a revision refers to. It gathers binary resource locators, preview
 * locators of physical and logical supplement resources, preview locators reached through
 * supplement extensions, and test data locators. The result is one map per schema from data
 * locator to the set of owning revision IDs, which is handed to the base class's report. The
 * schema and revision services must be injected through the setters before run is called.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSLogicalMaterial;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.extension.SupplementExtensionContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.SupplementResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.schema.SchemaTestData;
import de.welreren.rs.workspace.service.AbstractStorageItemReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchemaRevisionStorageItemReporter extends AbstractStorageItemReporter{

	/**
	 * Supplies the schemas of each workspace.
	 */
	private SchemaService schemaService;

	/**
	 * Supplies all revisions of one schema by its ID.
	 */
	private SchemaRevisionService revisionService;

	
	/**
	 * Resolves each resource name listed by a supplement extension through getResource; names that
	 * resolve to nothing, or to content without supplement type, add nothing.
	 */
	private void addReportSupplementExtensions(Map<String, Set<String>> aDataLocatorsToOwners, RSSchemaContent aSchemaContent, String aRevisionID)  throws Exception {
		List<RSExtension<SupplementExtensionContent>> supplementExtensions = aSchemaContent.getSupplementExtensions();
		if (supplementExtensions != null) {
			for (RSExtension<SupplementExtensionContent> next : supplementExtensions) {
				if (next.getContent() != null) {
					for (String nxt : next.getContent().getResources()) {
						RSResource<? extends RSResourceContent> resource = aSchemaContent.getResource(nxt);
						if (resource != null && resource.getContent() != null) {
							if (resource.getContent() instanceof PhysicalSupplementResourceContent) {
								String dataLocator = null;
								PhysicalSupplementResourceContent content = (PhysicalSupplementResourceContent) resource.getContent();
								if (content != null && content.getMaterial() != null) {
									dataLocator = content.getMaterial().getPreviewLocator();
								}
								if (dataLocator != null) {
									addReport(aDataLocatorsToOwners, dataLocator, aRevisionID);
								}
							} else if (resource.getContent() instanceof LogicalSupplementResourceContent) {
								String dataLocator = null;
								LogicalSupplementResourceContent content = (LogicalSupplementResourceContent) resource.getContent();
								if (content != null && content.getMaterial() != null) {
									dataLocator = content.getMaterial().getPreviewLocator();
								}
								if (dataLocator != null) {
									addReport(aDataLocatorsToOwners, dataLocator, aRevisionID);
								}
							} else if (resource.getContent() instanceof SupplementResourceContent) {
								// This exception is not caught here, so one such resource ends the
								// whole run through the catch in run.
								throw new RuntimeException("current supplement-resource-content is not supported: " + resource.getContent().getClass());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the same preview locators as the extension path, but directly from the schema's
	 * supplement resource lists.
	 */
	private void addReportSupplementResources(Map<String, Set<String>> aDataLocatorsToOwners, RSSchemaContent aSchemaContent, String aRevisionID)  throws Exception {
		// physical
		for (RSResource<PhysicalSupplementResourceContent> supplementResource : aSchemaContent.getPhysicalSupplementResources()) {
			if (supplementResource.getContent() != null) {
				RSWorkspaceMaterial material = supplementResource.getContent().getMaterial();
				if (material != null && material.getPreviewLocator() != null) {
					addReport(aDataLocatorsToOwners, material.getPreviewLocator(), aRevisionID);
				}
			}
		}
		// logical
		for (RSResource<LogicalSupplementResourceContent> supplementResource : aSchemaContent.getLogicalSupplementResources()) {
			if (supplementResource.getContent() != null) {
				RSLogicalMaterial material = supplementResource.getContent().getMaterial();
				if (material != null && material.getPreviewLocator() != null) {
					addReport(aDataLocatorsToOwners, material.getPreviewLocator(), aRevisionID);
				}
			}
		}
	}

	/**
	 * Only resources whose content has a non-null data locator are reported.
	 */
	private void addReportBinaryResources(Map<String, Set<String>> aDataLocatorsToOwners, RSSchemaContent aSchemaContent, String aRevisionID)  throws Exception {
		for (RSResource<BinaryResourceContent> binaryResource : aSchemaContent.getBinaryResources()) {
			if (binaryResource.getContent() != null && binaryResource.getContent().getDataLocator() != null) {
				addReport(aDataLocatorsToOwners, binaryResource.getContent().getDataLocator(), aRevisionID);
			}
		}
	}

	/**
	 * Test data entries without a data locator are skipped.
	 */
	private void addReportTestData(Map<String, Set<String>> aDataLocatorsToOwners, RSSchemaContent aSchemaContent, String aRevisionID)  throws Exception {
		for (SchemaTestData next : aSchemaContent.getTestData()) {
			if (next.getDataLocator() != null) {
				addReport(aDataLocatorsToOwners, next.getDataLocator(), aRevisionID);
			}
		}
	}

	@Override
	public void run() {
		log.debug("storageitem-reporter for schema-revisions runs...");
		try {
			for (String workspace : getWorkspaces()) {
				//
				// Alle Schemas pro workspace
				//
				List<RSSchema> schemas = schemaService.getByWorkspace(workspace);
				for (RSSchema schema : schemas) {
					// One map per schema, so locators from all revisions of that schema are
					// merged, each keeping the set of revision IDs that use it.
					Map<String, Set<String>> dataLocatorsToOwners = new HashMap<>(); // dataLocator --> Set<ref-id>
					//
					// Alle Revisions pro Schema
					//
					List<RSRevision<RSSchemaContent>> revisions = revisionService.getBySchema(schema.getID());
					for (RSRevision<RSSchemaContent> next : revisions) {
						// Revisions without content add nothing, but the schema is still reported,
						// possibly with an empty map.
						if (next.getContent() != null) {
							addReportBinaryResources(dataLocatorsToOwners, next.getContent(), next.getID());
							addReportSupplementResources(dataLocatorsToOwners, next.getContent(), next.getID()); 
							addReportSupplementExtensions(dataLocatorsToOwners, next.getContent(), next.getID());
							addReportTestData(dataLocatorsToOwners, next.getContent(), next.getID());
						}
					}
					// Called once per schema, after all its revisions have been scanned.
					report(dataLocatorsToOwners, schema);
				}
				// Called once per workspace, after all its schemas have been reported.
				protractMe();
			}
		} catch (Throwable t) {
			// Any failure ends the whole pass, so the remaining schemas and workspaces go
			// unreported until the next run.
			log.error("cannot report storageitems for schema-revisions", t);
		}
	}

	/**
	 * Must be set before run; run has no null check for either service.
	 */
	public void setSchemaService(SchemaService aSchemaService) {
		this.schemaService = aSchemaService;
	}

	public void setRevisionService(SchemaRevisionService aRevisionService) {
		this.revisionService = aRevisionService;
	}
	
	
}
