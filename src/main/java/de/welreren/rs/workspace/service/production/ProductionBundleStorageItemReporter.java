/*
 * Reports which production bundles use which data locators, grouped by schema. For every workspace
 * from the base class and every schema in it, run maps the non-null data locators of that schema's
 * bundles to the bundle IDs. It then hands that map, together with the schema, to report, and
 * calls protractMe once all schemas are done.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.service.AbstractStorageItemReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProductionBundleStorageItemReporter extends AbstractStorageItemReporter {

    private ProductionBundleService productionBundleService;
    private SchemaService schemaService;

    @Override
    public void run() {
        this.log.debug("storageitem-reporter for production-bundles runs...");
        try {
            for (String workspace : this.getWorkspaces()) {
                for (RSSchema schema : this.schemaService.getByWorkspace(workspace)) {
                    // A new map is made for each schema, so each report call covers one schema
                    // only.
                    Map<String, Set<String>> dataLocatorsToOwners = new HashMap<>();
                    for (RSProductionBundle next : this.productionBundleService
                            .getBySchema(schema.getID())) {
                        // Bundles without a data locator are left out of the report.
                        if (next.getDataLocator() != null) {
                            this.addReport(dataLocatorsToOwners, next.getDataLocator(),
                                    next.getID());
                        }
                    }
                    this.report(dataLocatorsToOwners, schema);
                }
            }
            this.protractMe();
        } catch (Throwable t) {
            this.log.error("cannot report storage-items for production-bundles", t);
        }
    }

    public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
        this.productionBundleService = aProductionBundleService;
    }

    public void setSchemaService(SchemaService aSchemaService) {
        this.schemaService = aSchemaService;
    }

}
