/*
 * Drives the server's remote services for a test one step at a time. analysed and generated wait
 * for the server's background work by polling every 500 ms, at most 60 times, which is about 30
 * seconds. tested makes a single call.
 */
package de.welreren.rs.workspace.production;

import de.welreren.rs.server.RunningServer;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.production.ProductionBundleServiceRemote;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContentStatus;
import de.welreren.rs.workspace.api.txform.TXFormRevisionServiceRemote;
import de.welreren.rs.workspace.api.txform.TXFormServiceRemote;

import java.io.File;
import java.util.List;

/**
 * The production chain as the Flex front end drives it, against a running RS server: a TX form
 * package analysed, a schema revision switched to TEST, its production bundle generated.
 */
public class RSChain {
  /**
   * Creates a TX form named after the package file, then creates revision "1" of it with the
   * uploaded package as its data locator. The revision is fetched again until its status is
   * ANALYZED or ERROR. When polling runs out, the last fetched revision is returned whatever its
   * status, so callers must check the status themselves.
   */
  public static RSRevision<RSTXFormContent> analysed(RunningServer rs, String workspace, File aPackage) throws Exception {
    RSTXForm txform = new RSTXForm();
    txform.setName(aPackage.getName());
    txform.setDescription("form");
    txform.setWorkspace(workspace);
    txform = rs.proxy(TXFormServiceRemote.class, "TXFormServiceRemote").create(txform).getObject();
    RSRevision<RSTXFormContent> revision = new RSRevision<RSTXFormContent>();
    revision.setDescriptor(txform.getID());
    revision.setVersion("1");
    revision.setDescription("first");
    revision.setContent(new RSTXFormContent());
    // The package is uploaded first because the revision carries the upload's reference when it is
    // created.
    revision.getContent().setDataLocator(rs.upload(aPackage));
    TXFormRevisionServiceRemote revisions = rs.proxy(TXFormRevisionServiceRemote.class, "TXFormRevisionServiceRemote");
    String id = revisions.create(revision).getObject().getID();
    for (int i = 0; i < 60; i++) {
      revision = revisions.getByID(id).getObject();
      RSTXFormContentStatus status = revision.getContent().getStatus();
      if (status == RSTXFormContentStatus.ANALYZED || status == RSTXFormContentStatus.ERROR) {
        break;
      }
      Thread.sleep(500);
    }
    return revision;
  }

  /**
   * Builds a revision of aSchema at aVersion that points at the given TX form revision ID. A
   * single createAndTest call stores it and returns it.
   */
  public static RSRevision<RSSchemaContent> tested(RunningServer rs, RSSchema aSchema, String aVersion, String aTXFormRevision) throws Exception {
    RSRevision<RSSchemaContent> revision = RunningServer.revision(aSchema, aVersion);
    revision.setDescription("letter " + aVersion);
    revision.getContent().setTxformRevision(aTXFormRevision);
    return rs.proxy(SchemaRevisionServiceRemote.class, "SchemaRevisionServiceRemote").createAndTest(revision).getObject();
  }

  /**
   * Waits for a bundle of aRevision by looking only at the first entry of the list for that
   * revision.
   */
  public static RSProductionBundle generated(RunningServer rs, RSRevision<RSSchemaContent> aRevision) throws Exception {
    ProductionBundleServiceRemote bundles = rs.proxy(ProductionBundleServiceRemote.class, "ProductionBundleServiceRemote");
    for (int i = 0; i < 60; i++) {
      List<RSProductionBundle> found = bundles.getBySchemaRevision(aRevision.getID()).getObject();
      // The comparison uses enum order, so any status declared at or after GENERATED also ends the
      // wait.
      if (!found.isEmpty() && found.get(0).getStatus().ordinal() >= RSProductionBundleStatus.GENERATED.ordinal()) {
        return found.get(0);
      }
      Thread.sleep(500);
    }
    // Throws AssertionError with the revision ID once 60 polls find no such bundle.
    throw new AssertionError("no bundle generated for " + aRevision.getID());
  }

}
