/*
 * Walks every workspace, its schemas, each schema's revisions and each revision's previews,
 * collecting the storage locators a preview refers to (its preview data, results and logs)
 * together with the preview IDs that own them. Locators are gathered per schema in a fresh map and
 * passed to report along with that schema, so each report covers one schema only. Any failure
 * aborts the whole pass, is logged, and skips the final protractMe call.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.service.AbstractStorageItemReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SchemaRevisionPreviewStorageItemReporter extends AbstractStorageItemReporter {

  private SchemaService schemaService;
  private SchemaRevisionService schemaRevisionService;
  private SchemaRevisionPreviewService schemaRevisionPreviewService;

  @Override
  public void run() {
    this.log.debug("storageitem-reporter for schema-revision-previews runs...");
    try {
      for (String workspace : getWorkspaces()) {
        for (RSSchema schema : this.schemaService.getByWorkspace(workspace)) {
          // The set-valued map allows one locator to be listed under several preview IDs.
          Map<String, Set<String>> dataLocatorsToOwners = new HashMap<String, Set<String>>();
          for (RSRevision<RSSchemaContent> revision : this.schemaRevisionService.getBySchema(schema.getID())) {
            for (RSSchemaRevisionPreview next : this.schemaRevisionPreviewService.getBySchemaRevision(revision.getID())) {
              // Preview data is optional and skipped when null; results and logs are iterated
              // without a null check.
              if (next.getPreviewData() != null)
                addReport(dataLocatorsToOwners, next.getPreviewData(), next.getID());
              for (String resultData : next.getResults())
                addReport(dataLocatorsToOwners, resultData, next.getID());
              for (String logData : next.getLogs())
                addReport(dataLocatorsToOwners, logData, next.getID());
            }
          }
          report(dataLocatorsToOwners, schema);
        }
      }
      // Reached only when every workspace was processed without a Throwable.
      protractMe();
    } catch (Throwable t) {
      this.log.error(
          "cannot report storage-items for schema-revision-previews", t);
    }
  }

  public void setSchemaService(SchemaService aSchemaService) {
    this.schemaService = aSchemaService;
  }

  public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
    this.schemaRevisionService = aSchemaRevisionService;
  }
  
  public void setSchemaRevisionPreviewService(SchemaRevisionPreviewService aSchemaRevisionPreviewService) {
    this.schemaRevisionPreviewService = aSchemaRevisionPreviewService;
  }

}
