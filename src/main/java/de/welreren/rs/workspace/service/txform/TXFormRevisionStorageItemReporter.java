/*
 * Walks each workspace, each txform in it and each revision of that txform. It collects the
 * storage locators a revision refers to (content data locator, page background images, material
 * previews) against the revision's ID, then hands the map for the whole txform to report. Both
 * services must be set through their setters before run is called. An error in one revision is
 * logged and skipped; any other throwable aborts the walk with an error log and skips protractMe.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSTXFormMaterial;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.service.AbstractStorageItemReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TXFormRevisionStorageItemReporter extends AbstractStorageItemReporter
{
  private TXFormService txformService;
  private TXFormRevisionService revisionService;

  public void run()
  {
    log.debug("storageitem-reporter for txform-revisions runs...");
    try
    {
      for (String workspace : getWorkspaces())
      {
        for (RSTXForm txform : this.txformService.getByWorkspace(workspace))
        {
          // collected separately for each txform
          Map<String, Set<String>> dataLocatorsToOwners = new HashMap<>();

          for (RSRevision<RSTXFormContent> next : this.revisionService.getByTXForm(txform.getID()))
          {
            try
            {
              // A revision without content adds no locators.
              if (next.getContent() != null)
              {
                if (next.getContent().getDataLocator() != null)
                {
                  addReport(dataLocatorsToOwners, next.getContent().getDataLocator(), next.getID());
                }

                for (RSTXFormPage page : next.getContent().getTxformPages())
                {
                  if (page.getBgImageLocator() != null)
                  {
                    addReport(dataLocatorsToOwners, page.getBgImageLocator(), next.getID());
                  }
                }

                for (RSTXFormMaterial material : next.getContent().getMaterials())
                {
                  // Null entries in the material list are skipped along with materials lacking a
                  // preview.
                  if ((material != null) && (material.getPreviewLocator() != null))
                  {
                    addReport(dataLocatorsToOwners, material.getPreviewLocator(), next.getID());
                  }
                }
              }
            }
            catch (Exception e)
            {
              // catch exeption to continue with next revision
              log.error("cannot report storageitem[" + next.getContent().getDataLocator() + "] for txform-revision[" + next.getID() + "]", e);
            }
          }
          // report for all revisions of the txform
          report(dataLocatorsToOwners, txform);
        }
      }
      // Reached only when every workspace was walked without an escaping throwable.
      protractMe();
    }
    catch (Throwable t)
    {
      // Catching Throwable keeps the failure inside run, so it is only logged.
      log.error("cannot report storageitems for txform-revisions", t);
    }
  }

  public void setTxformService(TXFormService aTxformService)
  {
    this.txformService = aTxformService;
  }

  public void setRevisionService(TXFormRevisionService aRevisionService)
  {
    this.revisionService = aRevisionService;
  }

}
