/*
 * Builds one JUnit 3 suite that runs the workspace module's test classes in a fixed order. The
 * revision workflow runs first, then workspace and ACL services, form and form-revision services,
 * and schema services. Production bundles, preview and link services, and supplement material
 * follow. Each addTestSuite call turns a TestCase class into a suite of its test methods. A runner
 * obtains the combined suite through the static suite() method.
 */
package de.welreren.rs.workspace;

import de.welreren.rs.workspace.service.docxworld.DocxworldLinkServiceTest;
import de.welreren.rs.workspace.service.material.LogicalSupplementMaterialServiceTest;
import de.welreren.rs.workspace.service.material.PhysicalSupplementMaterialServiceTest;
import de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewServiceTest;
import de.welreren.rs.workspace.service.production.ProductionBundleServiceRemoteTest;
import de.welreren.rs.workspace.service.production.ProductionBundleServiceTest;
import de.welreren.rs.workspace.service.production.RSProductionBundleWorkFlowTest;
import de.welreren.rs.workspace.service.schema.RSSchemaCompleteTest;
import de.welreren.rs.workspace.service.schema.SchemaRevisionServiceRemoteTest;
import de.welreren.rs.workspace.service.schema.SchemaRevisionServiceTest;
import de.welreren.rs.workspace.service.schema.SchemaServiceRemoteTest;
import de.welreren.rs.workspace.service.schema.SchemaServiceTest;
import de.welreren.rs.workspace.service.txform.TXFormRevisionServiceRemoteTest;
import de.welreren.rs.workspace.service.txform.TXFormRevisionServiceTest;
import de.welreren.rs.workspace.service.txform.TXFormServiceRemoteTest;
import de.welreren.rs.workspace.service.txform.TXFormServiceTest;
import de.welreren.rs.workspace.service.workspace.WorkspaceACLServiceTest;
import de.welreren.rs.workspace.service.workspace.WorkspaceServiceRemoteTest;
import de.welreren.rs.workspace.service.workspace.WorkspaceServiceTest;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * suite() returns a separately created TestSuite, so inheriting from TestSuite plays no part in
 * building it.
 */
public class WorkspaceTestSuite extends TestSuite {

   /**
    * A JUnit 3 runner looks for a public static suite() method returning Test and runs what it
    * returns instead of scanning the class for test methods.
    */
   public static Test suite ( ) {
      // The name labels this suite in runner output.
      TestSuite suite = new TestSuite ( "Workspace TestSuite" );

      //$JUnit-BEGIN$
      // Revision-Workflow
      suite.addTestSuite(RevisionWorkflowTest.class);

      // Workspace
      suite.addTestSuite(WorkspaceServiceTest.class);
      // The Remote variant of each service test is listed right after or near its local
      // counterpart, so failures in one service show up grouped.
      suite.addTestSuite(WorkspaceServiceRemoteTest.class);

      // ACL
      suite.addTestSuite(WorkspaceACLServiceTest.class);


      // Form service tests run before the form revision tests, mirroring the order used for
      // schemas below.
      suite.addTestSuite(TXFormServiceTest.class);
      suite.addTestSuite(TXFormServiceRemoteTest.class);

      suite.addTestSuite(TXFormRevisionServiceTest.class);
      suite.addTestSuite(TXFormRevisionServiceRemoteTest.class);

      // Form-Schema
      suite.addTestSuite(SchemaServiceTest.class);
      suite.addTestSuite(SchemaRevisionServiceTest.class);
      suite.addTestSuite(SchemaServiceRemoteTest.class);
      suite.addTestSuite(SchemaRevisionServiceRemoteTest.class);

      // Runs after all schema service tests, as the last entry of the schema group.
      suite.addTestSuite(RSSchemaCompleteTest.class);

      // ProductionBundle
      suite.addTestSuite(ProductionBundleServiceTest.class);
      // The production bundle workflow test sits between the local and remote production bundle
      // service tests.
      suite.addTestSuite(RSProductionBundleWorkFlowTest.class);
      suite.addTestSuite(ProductionBundleServiceRemoteTest.class);


      // Preview and link service tests form their own group without a heading comment.
      suite.addTestSuite(SchemaRevisionPreviewServiceTest.class);
      suite.addTestSuite(DocxworldLinkServiceTest.class);

      // Supplement Material
      suite.addTestSuite(PhysicalSupplementMaterialServiceTest.class);
      // Physical material precedes logical material; the order only affects the run sequence,
      // since each class gets its own suite.
      suite.addTestSuite(LogicalSupplementMaterialServiceTest.class);


      //$JUnit-END$
      return suite;
   }
}
