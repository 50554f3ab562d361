/*
 * Serves a hard-coded usage graph built from freshly made sample entities, and refuses
 * navigation-structure requests with an RSException. Each private factory initialises one entity,
 * draws its ID from a shared static counter and fills in fixed field values. getUsageGraphByID
 * calls these factories in a fixed order to build a centre schema revision with two sides: a left
 * tree of schema, form and library nodes, and a right list of production bundles. Because the
 * counter is static, IDs keep rising across calls and across instances in the same class loader.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSLinkedNode;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.workspace.WorkspaceExplorerService;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stub implementation returning fixed sample data.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class WorkspaceExplorerServiceStub extends RSAbstractService implements WorkspaceExplorerService {
	/**
	 * Shared by every instance and only read and advanced through getNextID. The static
	 * synchronized lock on getNextID keeps two concurrent callers from getting the same value. The
	 * counter starts at 1, so the first ID handed out is "1".
	 */
	private static long COUNTER = 1;
	private static synchronized String getNextID() { return String.valueOf(COUNTER++); }

	/**
	 * Builds the schema revision that becomes the graph's centre object. Each call uses up one
	 * counter value, so its ID differs from call to call.
	 */
	private RSRevision<RSSchemaContent> getSchemaRevision() {
		RSRevision<RSSchemaContent> result = new RSRevision<RSSchemaContent>();
		result.init();
		result.setID(getNextID());
		result.setDescriptor("2");
		result.setVersion("3.1");
		result.setDescription("my description");
		result.setStatus(RSRevisionStatus.TEST);
		result.setPhase(RSLifecyclePhase.ACTIVE);
		return result;
	}

	private RSRevision<RSLibraryContent> getLibraryRevision() {
		RSRevision<RSLibraryContent> result = new RSRevision<RSLibraryContent>();
		result.init();
		result.setID(getNextID());
		result.setDescriptor("2");
		result.setVersion("3.1");
		result.setDescription("my description");
		result.setStatus(RSRevisionStatus.TEST);
		result.setPhase(RSLifecyclePhase.ACTIVE);
		return result;
	}

	/**
	 * Same fixed values as the other revision factories, except that the phase is INACTIVE instead
	 * of ACTIVE.
	 */
	private RSRevision<RSTXFormContent> getTXFormRevision() {
		RSRevision<RSTXFormContent> result = new RSRevision<RSTXFormContent>();
		result.init();
		result.setID(getNextID());
		result.setDescriptor("2");
		result.setVersion("3.1");
		result.setDescription("my description");
		result.setStatus(RSRevisionStatus.TEST);
		result.setPhase(RSLifecyclePhase.INACTIVE);
		return result;
	}

	private RSTXForm getTXForm() {
		RSTXForm result = new RSTXForm();
		result.init();
		result.setID(getNextID());
		result.setWorkspace("5");
		result.setName("tx1");
		result.setDescription("a description");
		result.setPhase(RSLifecyclePhase.ACTIVE);
		return result;
	}

	private RSLibrary getLibrary() {
		RSLibrary result = new RSLibrary();
		result.init();
		result.setID(getNextID());
		result.setWorkspace("5");
		result.setName("tx1");
		result.setDescription("a description");
		result.setPhase(RSLifecyclePhase.ACTIVE);
		return result;
	}

	private RSSchema getSchema() {
		RSSchema result = new RSSchema();
		result.init();
		result.setID(getNextID());
		result.setWorkspace("5");
		result.setName("tx1");
		result.setDescription("a description");
		result.setPhase(RSLifecyclePhase.ACTIVE);
		return result;
	}

	/**
	 * Production bundles carry only an ID, a data locator and a phase; no name or workspace is
	 * set.
	 */
	private RSProductionBundle getProductionBundle() {
		RSProductionBundle result = new RSProductionBundle();
		result.init();
		result.setID(getNextID());
		result.setDataLocator("1000");
		result.setPhase(RSLifecyclePhase.ACTIVE);
		return result;
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSEntityUsageGraph<? extends RSEntity> getUsageGraphByID(String aID)
			throws RSException {

		// schema
		RSLinkedNode<RSRevision<RSSchemaContent>> left = new RSLinkedNode<RSRevision<RSSchemaContent>>();
		// Factories run in source order, and a receiver runs before its arguments. On a fresh
		// counter the IDs are 1 for the schema, 2 for the form revision, 3 for the form, 4 and 5
		// for the library revision and library, and 6 to 8 for the shared library and the next two
		// revisions. The four bundles take 9 to 12, and the centre revision drawn at the end gets
		// 13.
		left.addChild(new RSLinkedNode<RSEntity>(getSchema(), null));
		// What gets attached to left is the result of the chained addChild call, not the bare
		// revision node.
		left.addChild(new RSLinkedNode<RSEntity>(getTXFormRevision(), null).addChild(new RSLinkedNode<RSEntity>(getTXForm(), null)));
		left.addChild(new RSLinkedNode<RSEntity>(getLibraryRevision(), null).addChild(new RSLinkedNode<RSEntity>(getLibrary(), null)));

		// tx, lib
		RSLinkedNode<RSLibrary> libraryNode = new RSLinkedNode<RSLibrary>(getLibrary(), null);
		left.addChild(new RSLinkedNode<RSEntity>(getLibraryRevision(), null).addChild(libraryNode));
		left.addChild(new RSLinkedNode<RSEntity>(getLibraryRevision(), null).addChild(libraryNode));

		// production
		RSLinkedNode<RSRevision<RSSchemaContent>> right = new RSLinkedNode<RSRevision<RSSchemaContent>>();
		// Four separate bundles, each made by its own factory call and so each with its own ID.
		right.addChild(new RSLinkedNode<RSEntity>(getProductionBundle(), null));
		right.addChild(new RSLinkedNode<RSEntity>(getProductionBundle(), null));
		right.addChild(new RSLinkedNode<RSEntity>(getProductionBundle(), null));
		right.addChild(new RSLinkedNode<RSEntity>(getProductionBundle(), null));

		// The centre revision is created only here, after both sides are built, so its ID is the
		// last one drawn during this call.
		return new RSEntityUsageGraph<RSRevision<RSSchemaContent>>(getSchemaRevision(), left, right);
	}

	@Override
	public RSEntityNavigationStructure<? extends RSEntity> getNavigationStructure(
			String aWorkspaceID) throws RSException {
		// Thrown on every call, whatever workspace ID is passed.
		throw new RSException("unsupported method operation");
	}
}
