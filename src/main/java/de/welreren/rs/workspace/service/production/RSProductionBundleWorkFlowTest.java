/*
 * Pins down the transition table of the workflow bean "productionBundleWorkFlow" by asking
 * existsDirectTransition about every pair of the nine production bundle statuses named here. Each
 * test fixes one source status, asserts true for its allowed targets and asserts false for all the
 * others, including the status itself. Together the asserts describe a forward chain from
 * SCHEDULED through GENERATING, GENERATED and TEST to ACCEPTED. REJECTED can be reached from each
 * of the first four and leads nowhere, and ERROR, PRODUCTION and DEPRECATED each lead back to
 * ACCEPTED. setUp must run before any test because it takes the bean from the context the base
 * class exposes as ctx.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSWorkFlow;

public class RSProductionBundleWorkFlowTest extends AbstractDBTest {
	/**
	 * Classpath Spring XML files handed to the base class through getSpringConfig; the workflow
	 * bean looked up in setUp has to be defined somewhere in this set, or the lookup fails before
	 * any test runs.
	 */
	protected String [] springConfig = new String [] {
		"de/welreren/rs/core/spring/core.dev.xml",
		"de/welreren/rs/protocol/spring/protocol.xml", 
		"de/welreren/rs/job/spring/job.xml", 
		"de/welreren/rs/storage/spring/storage.xml", 
		"de/welreren/rs/auth/spring/auth.xml", 
		"de/welreren/rs/workspace/spring/workspace.xml"
	};
	
	/**
	 * Workflow under test, keyed by the production bundle status enum; assigned in setUp and
	 * cleared in tearDown, so it is only valid while a test runs.
	 */
	protected RSWorkFlow<RSProductionBundleStatus> service;
	
	/**
	 * Overrides the base-class hook with the field above, so a subclass can change the
	 * configuration by replacing the array rather than the method.
	 */
	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}
	
	@Override
	public void setUp() throws Exception {
		// super.setUp() has to come first because ctx is inherited from the base class and is only
		// usable after the base setup has run.
		super.setUp();

		// The cast only checks at run time that the bean is an RSWorkFlow; the status type
		// parameter is not checked, so a workflow over another enum would only show up as failing
		// asserts.
		service = (RSWorkFlow<RSProductionBundleStatus>) ctx.getBean("productionBundleWorkFlow");
	}

	@Override
	public void tearDown() throws Exception {
		// The field is dropped before the base teardown, which reverses the order used in setUp.
		service = null;
		
		super.tearDown();
	}
	
	/**
	 * SCHEDULED may only advance to GENERATING or be rejected; jumping ahead to GENERATED or later
	 * is refused.
	 */
	public void testScheduled() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.SCHEDULED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.TEST));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.ACCEPTED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.REJECTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.SCHEDULED, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * GENERATING may only finish as GENERATED or be rejected; ERROR is not a direct target from
	 * here.
	 */
	public void testGenerating() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.GENERATING));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.TEST));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.ACCEPTED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.REJECTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATING, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * GENERATED has to pass through TEST before acceptance; a direct move to ACCEPTED is refused.
	 */
	public void testGenerated() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.GENERATED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.TEST));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.ACCEPTED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.REJECTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.GENERATED, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * TEST is the decision point, with exactly two exits, ACCEPTED and REJECTED.
	 */
	public void testTest() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.TEST));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.ACCEPTED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.REJECTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.TEST, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * ACCEPTED is the only status here with three exits (ERROR, PRODUCTION and DEPRECATED), and
	 * once accepted a bundle can no longer be rejected.
	 */
	public void testAccepted() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.TEST));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.ACCEPTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.REJECTED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.ERROR));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.PRODUCTION));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.ACCEPTED, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * REJECTED has no outgoing transition, so it is terminal: every target, itself included, must
	 * be refused.
	 */
	public void testRejected() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.TEST));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.ACCEPTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.REJECTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.REJECTED, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * ERROR has a single way out, back to ACCEPTED.
	 */
	public void testError() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.TEST));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.ACCEPTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.REJECTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.ERROR, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * PRODUCTION can fall back to ACCEPTED or go to ERROR, but not to DEPRECATED directly, so
	 * deprecating a productive bundle takes two steps: PRODUCTION to ACCEPTED to DEPRECATED.
	 */
	public void testProduction() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.TEST));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.ACCEPTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.REJECTED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.PRODUCTION, RSProductionBundleStatus.DEPRECATED));
	}

	/**
	 * DEPRECATED mirrors PRODUCTION: back to ACCEPTED or to ERROR, with no direct jump into
	 * PRODUCTION.
	 */
	public void testDeprecated() throws Exception {
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.SCHEDULED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.GENERATING));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.GENERATED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.TEST));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.ACCEPTED));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.REJECTED));
		assertTrue(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.ERROR));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.PRODUCTION));
		assertFalse(service.existsDirectTransition(RSProductionBundleStatus.DEPRECATED, RSProductionBundleStatus.DEPRECATED));
	}
}
