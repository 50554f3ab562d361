/*
 * Collects, per library, every storage locator its revisions refer to and passes them to the base
 * reporter. run walks each workspace, then each library in it, then each revision of that library.
 * For every revision it adds the data locators of binary resources and the preview locators of
 * physical and logical supplement materials, keyed by locator with the revision ID as owner. The
 * map is reported once per library. Both services must be injected before run is called.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLogicalMaterial;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.service.AbstractStorageItemReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This reporter steps over all library-revisions of all workspaces and
 * reports all belonging storageitems per library.
 */
public class LibraryRevisionStorageItemReporter
extends AbstractStorageItemReporter {

  private LibraryService libraryService;

  private LibraryRevisionService revisionService;

  private void addReportSupplementResources(Map<String, Set<String>> aDataLocatorsToOwners,
                                            RSLibraryContent aLibraryContent,
                                            String aRevisionID) throws Exception {

    // for supplement resources we are interested in preview-locators
    for(RSResource<PhysicalSupplementResourceContent> supplementResource : aLibraryContent.getPhysicalSupplementResources()) {
      // Resources without content or material, or without a preview locator, add nothing.
      if(supplementResource.getContent() == null) {
        continue;
      }
      RSWorkspaceMaterial material = supplementResource.getContent().getMaterial();
      if(material != null && material.getPreviewLocator() != null) {
        this.addReport(aDataLocatorsToOwners, material.getPreviewLocator(), aRevisionID);
      }
    }
    // again, for supplement resources we are interested in preview-locators
    for(RSResource<LogicalSupplementResourceContent> supplementResource : aLibraryContent.getLogicalSupplementResources()) {
      if(supplementResource.getContent() == null) {
        continue;
      }
      RSLogicalMaterial material = supplementResource.getContent().getMaterial();
      if(material != null && material.getPreviewLocator() != null) {
        this.addReport(aDataLocatorsToOwners, material.getPreviewLocator(), aRevisionID);
      }
    }
  }

  private void addReportBinaryResources(Map<String, Set<String>> aDataLocatorsToOwners,
                                        RSLibraryContent aLibraryContent,
                                        String aRevisionID) throws Exception {

    // for binary resources we are interested in the binary dataLocator
    for(RSResource<BinaryResourceContent> binaryResource : aLibraryContent.getBinaryResources()) {
      // A binary resource is skipped if it has no content or no data locator.
      if(binaryResource.getContent() == null || binaryResource.getContent().getDataLocator() == null) {
        continue;
      }
      this.addReport(aDataLocatorsToOwners, binaryResource.getContent().getDataLocator(), aRevisionID);
    }
  }

  public void run() {

    this.log.debug("storageitem-reporter for library-revisions runs...");

    try {

      for(String workspace : this.getWorkspaces()) {

        // get all libraries of the workspace
        for(RSLibrary library : this.libraryService.getByWorkspace(workspace)) {

          // keep all reports on one list for all revisions
          Map<String, Set<String>> dataLocatorsToOwners = new HashMap<String, Set<String>>();

          // for all revisions of this library
          for(RSRevision<RSLibraryContent> next : this.revisionService.getByLibrary(library.getID())) {
            try {
              // A revision without content adds nothing, but its library is still reported.
              if(next.getContent() == null) {
                continue;
              }
              else {
                this.addReportBinaryResources(dataLocatorsToOwners, next.getContent(), next.getID());
                this.addReportSupplementResources(dataLocatorsToOwners, next.getContent(), next.getID());
              }
            }
            catch(Exception e) {
              // A failure on one revision is logged and the loop moves on. Locators already added
              // for that revision stay in the map, e.g. binary ones added before a supplement
              // lookup failed.
              this.log.error(new StringBuilder("cannot report storageitems for library-revision[").append(next.getID()).append("]").toString(), e);
            }
          }

          // all reports of all revisions of this library were added, now report them
          this.report(dataLocatorsToOwners, library);
        }
      }

      // Only reached if nothing escaped the loops; an error while listing workspaces, libraries or
      // revisions skips this call.
      this.protractMe();

    }
    catch(Throwable t) {
      // Any failure outside the per-revision handling ends the whole run; libraries already
      // reported stay reported.
      this.log.error("cannot report storageitems for library-revisions", t);
    }

  }

  // # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #
  // spring
  // # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #

  public void setLibraryService(LibraryService aLibraryService) {
    // Set by Spring; run uses it without a null check.
    this.libraryService = aLibraryService;
  }

  public void setRevisionService(LibraryRevisionService aRevisionService) {
    this.revisionService = aRevisionService;
  }

}
