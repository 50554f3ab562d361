/*
 * Checks the revision workflow's transition graph over the five revision statuses. Each test
 * method fixes one source status and asserts, for every possible target, whether a direct
 * transition exists. The last test checks the shortest multi-step paths. setUp builds a fresh
 * RevisionWorkFlow before each test method and tearDown drops it, so the tests share no state.
 * Taken together, the assertions pin exactly these edges: EDIT→TEST, TEST→REJECTED, TEST→ACCEPTED,
 * REJECTED→EDIT, ACCEPTED→DEPRECATED and DEPRECATED→ACCEPTED.
 */
package de.welreren.rs.workspace;

import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.service.RevisionWorkFlow;

import junit.framework.TestCase;

/**
 * JUnit Module-Tests des {@link RevisionWorkFlow}.
 */
public class RevisionWorkflowTest extends TestCase {

   /**
    * Typed against the interface, so these assertions hold for whatever RSWorkFlow over
    * RSRevisionStatus setUp assigns.
    */
   protected RSWorkFlow<RSRevisionStatus> service;

   @Override
   public void setUp() throws Exception {
      super.setUp();
      // A new instance per test method keeps any state inside the workflow from carrying over
      // between tests.
      this.service = new RevisionWorkFlow();
   }

   @Override
   public void tearDown() throws Exception {
      // Dropping the reference lets the workflow be collected even though the runner may keep the
      // test case object until the run ends.
      this.service = null;
      // DONT remove SUPER call !
      super.tearDown();
   }

   public void testEdit() throws Exception {
      // Self-transitions are asserted false for every status, so staying in the current status
      // never counts as a direct edge.
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.EDIT, RSRevisionStatus.EDIT));
      // EDIT has a single way out, to TEST, so a revision cannot go from editing straight to
      // ACCEPTED or REJECTED.
      assertTrue(this.service.existsDirectTransition(RSRevisionStatus.EDIT, RSRevisionStatus.TEST));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.EDIT, RSRevisionStatus.REJECTED));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.EDIT, RSRevisionStatus.ACCEPTED));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.EDIT, RSRevisionStatus.DEPRECATED));

   }

   public void testTest() throws Exception {
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.TEST, RSRevisionStatus.EDIT));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.TEST, RSRevisionStatus.TEST));
      // TEST is the only status with two successors; the decision between REJECTED and ACCEPTED is
      // made here.
      assertTrue(this.service.existsDirectTransition(RSRevisionStatus.TEST, RSRevisionStatus.REJECTED));
      assertTrue(this.service.existsDirectTransition(RSRevisionStatus.TEST, RSRevisionStatus.ACCEPTED));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.TEST, RSRevisionStatus.DEPRECATED));

   }

   public void testRejected() throws Exception {
      // REJECTED leads back only to EDIT, so a rejected revision must be edited and tested again
      // before it can be accepted.
      assertTrue(this.service.existsDirectTransition(RSRevisionStatus.REJECTED, RSRevisionStatus.EDIT));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.REJECTED, RSRevisionStatus.TEST));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.REJECTED, RSRevisionStatus.REJECTED));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.REJECTED, RSRevisionStatus.ACCEPTED));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.REJECTED, RSRevisionStatus.DEPRECATED));

   }

   public void testAccepted() throws Exception {
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.ACCEPTED, RSRevisionStatus.EDIT));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.ACCEPTED, RSRevisionStatus.TEST));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.ACCEPTED, RSRevisionStatus.REJECTED));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.ACCEPTED, RSRevisionStatus.ACCEPTED));
      // ACCEPTED and DEPRECATED point at each other, so a deprecated revision can be accepted
      // again but never returns to EDIT or TEST.
      assertTrue(this.service.existsDirectTransition(RSRevisionStatus.ACCEPTED, RSRevisionStatus.DEPRECATED));

   }

   public void testDeprecated() throws Exception {
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.DEPRECATED, RSRevisionStatus.EDIT));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.DEPRECATED, RSRevisionStatus.TEST));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.DEPRECATED, RSRevisionStatus.REJECTED));
      assertTrue(this.service.existsDirectTransition(RSRevisionStatus.DEPRECATED, RSRevisionStatus.ACCEPTED));
      assertFalse(this.service.existsDirectTransition(RSRevisionStatus.DEPRECATED, RSRevisionStatus.DEPRECATED));

   }

   public void testShortestPath() throws Exception {
      // The returned path contains both endpoints: EDIT to ACCEPTED takes two edges and yields
      // three entries.
      assertEquals(
         CoreUtil.toList(RSRevisionStatus.EDIT, RSRevisionStatus.TEST, RSRevisionStatus.ACCEPTED),
         this.service.getShortestTransitionPath(RSRevisionStatus.EDIT, RSRevisionStatus.ACCEPTED));

      assertEquals(
         CoreUtil.toList(RSRevisionStatus.EDIT, RSRevisionStatus.TEST, RSRevisionStatus.REJECTED),
         this.service.getShortestTransitionPath(RSRevisionStatus.EDIT, RSRevisionStatus.REJECTED));

      assertEquals(
         CoreUtil.toList(RSRevisionStatus.TEST, RSRevisionStatus.REJECTED),
         this.service.getShortestTransitionPath(RSRevisionStatus.TEST, RSRevisionStatus.REJECTED));

      // From REJECTED the only way forward runs through EDIT and TEST, so reaching ACCEPTED takes
      // three edges and four entries, and DEPRECATED one more.
      assertEquals(
         CoreUtil.toList(RSRevisionStatus.REJECTED, RSRevisionStatus.EDIT, RSRevisionStatus.TEST, RSRevisionStatus.ACCEPTED),
         this.service.getShortestTransitionPath(RSRevisionStatus.REJECTED, RSRevisionStatus.ACCEPTED));

      assertEquals(
         CoreUtil.toList(RSRevisionStatus.REJECTED, RSRevisionStatus.EDIT, RSRevisionStatus.TEST, RSRevisionStatus.ACCEPTED, RSRevisionStatus.DEPRECATED),
         this.service.getShortestTransitionPath(RSRevisionStatus.REJECTED, RSRevisionStatus.DEPRECATED));

      // ACCEPTED can only reach DEPRECATED and itself again, so no path to EDIT exists and the
      // call must throw. fail() throws an AssertionFailedError, which is an Error and not an
      // Exception, so the catch below does not swallow a missing throw.
      try {
         this.service.getShortestTransitionPath(RSRevisionStatus.ACCEPTED, RSRevisionStatus.EDIT);
         fail();

      } catch (Exception ex) {
         // ok
      }
   }
}
