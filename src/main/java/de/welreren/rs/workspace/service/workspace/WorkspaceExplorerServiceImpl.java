/*
 * Builds tree views over TX forms, libraries, schemas, their revisions and production bundles by
 * querying eight injected services and linking the results into RSLinkedNode trees.
 * getUsageGraphByID works out which entity type owns an ID and hands it to one private builder per
 * type. Each builder returns an RSEntityUsageGraph. Its left tree follows the entity's own stored
 * references: its descriptor, its TX form revision and its library revisions. Its right tree
 * collects entities found by reverse lookups that reference it, down to production bundles.
 * getNavigationStructure instead walks one workspace top-down into three separate trees. The
 * service references are the only state, so every call queries the services afresh.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSLinkedNode;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceExplorerService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-wide defaults: read-write, join an existing transaction or start one, serializable
 * isolation, and roll back also when an RSException escapes. Both public methods repeat these
 * settings but switch to read-only.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class WorkspaceExplorerServiceImpl extends RSAbstractService implements WorkspaceExplorerService {

	/**
	 * Collaborators injected through the setters at the end. None has a default and no method
	 * checks them for null, so each must be set before a method that uses it runs;
	 * getNavigationStructure uses all eight.
	 */
	private TXFormRevisionService txformRevisionService;
	private LibraryRevisionService libraryRevisionService;
	private SchemaRevisionService schemaRevisionService;
	private TXFormService txformService;
	private LibraryService libraryService;
	private SchemaService schemaService;
	private ProductionBundleService productionBundleService;
	private WorkspaceService workspaceService;

	/**
	 * Right side only, left is null: the form, each of its revisions, the schema revisions
	 * referencing that revision, then their bundles. All schema revisions come from a single
	 * batched query, and the ID map hangs each one under its own revision node.
	 */
	private RSEntityUsageGraph<RSTXForm> buildTXFormGraph(RSTXForm aTXForm)
			throws Exception {
		RSLinkedNode<RSTXForm> right = new RSLinkedNode<RSTXForm>(aTXForm,
				null);
		// Keyed by TX form revision ID, so a schema revision can find its parent node through its
		// getTxformRevision value. The list collects the same IDs for the batch query below.
		Map<String, RSLinkedNode<RSRevision<RSTXFormContent>>> txformRevisionsToNodes = new HashMap<String, RSLinkedNode<RSRevision<RSTXFormContent>>>();
		List<String> txformRevisions = new ArrayList<String>();
		// first tx form revisions
		for (RSRevision<RSTXFormContent> txformRevision : txformRevisionService
				.getByTXForm(aTXForm.getID())) {
			RSLinkedNode<RSRevision<RSTXFormContent>> txformRevisionNode = new RSLinkedNode<RSRevision<RSTXFormContent>>(
					txformRevision, null);
			txformRevisionsToNodes.put(txformRevision.getID(),
					txformRevisionNode);
			right.addChild(txformRevisionNode);
			txformRevisions.add(txformRevision.getID());
		}
		// now schema revisions
		for (RSRevision<RSSchemaContent> schemaRevision : schemaRevisionService
				.getByReferencesToTXFormRevisions(txformRevisions)) {
			RSLinkedNode<RSRevision<RSSchemaContent>> schemaRevisionNode = new RSLinkedNode<RSRevision<RSSchemaContent>>(
					schemaRevision, null);
			// Each schema revision is attached under exactly one revision node, the one it names.
			// This lookup expects the batch query to return only schema revisions whose TX form
			// revision is among the collected IDs.
			txformRevisionsToNodes.get(
					schemaRevision.getContent().getTxformRevision()).addChild(
					schemaRevisionNode);
			// now bundles
			for (RSProductionBundle bundle : productionBundleService
					.getBySchemaRevision(schemaRevision.getID())) {
				// Bundles are queried once per schema revision, so the number of service calls
				// grows with the schema revisions found.
				schemaRevisionNode
						.addChild(new RSLinkedNode<RSProductionBundle>(bundle,
								null));
			}
		}
		return new RSEntityUsageGraph<RSTXForm>(aTXForm, null, right);
	}

	/**
	 * Same shape as the TX form graph, except that one schema revision can reference several
	 * library revisions. Its node may therefore be attached under more than one revision node of
	 * this library.
	 */
	private RSEntityUsageGraph<RSLibrary> buildLibraryGraph(RSLibrary aLibrary)
			throws Exception {
		RSLinkedNode<RSLibrary> right = new RSLinkedNode<RSLibrary>(aLibrary,
				null);
		Map<String, RSLinkedNode<RSRevision<RSLibraryContent>>> libraryRevisionsToNodes = new HashMap<String, RSLinkedNode<RSRevision<RSLibraryContent>>>();
		List<String> libraryRevisions = new ArrayList<String>();
		// first library revisions
		for (RSRevision<RSLibraryContent> libraryRevision : libraryRevisionService
				.getByLibrary(aLibrary.getID())) {
			RSLinkedNode<RSRevision<RSLibraryContent>> libraryRevisionNode = new RSLinkedNode<RSRevision<RSLibraryContent>>(
					libraryRevision, null);
			libraryRevisionsToNodes.put(libraryRevision.getID(),
					libraryRevisionNode);
			right.addChild(libraryRevisionNode);
			libraryRevisions.add(libraryRevision.getID());
		}
		// now schema revisions
		for (RSRevision<RSSchemaContent> schemaRevision : schemaRevisionService
				.getByReferencesToLibraryRevisions(libraryRevisions)) {
			RSLinkedNode<RSRevision<RSSchemaContent>> schemaRevisionNode = new RSLinkedNode<RSRevision<RSSchemaContent>>(
					schemaRevision, null);
			// The same schema revision node object is reused for every match. For example, a
			// schema revision referencing revisions L1 and L2 of this library becomes a child of
			// both L1's and L2's nodes, and its bundles appear under both.
			for (String libraryRevisionID : schemaRevision.getContent()
					.getLibraryRevisions()) {
				// a schema revision may also reference revisions of other libraries
				RSLinkedNode<RSRevision<RSLibraryContent>> libraryRevisionNode = libraryRevisionsToNodes
						.get(libraryRevisionID);
				if (libraryRevisionNode != null) {
					libraryRevisionNode.addChild(schemaRevisionNode);
				}
			}
			// now bundles
			for (RSProductionBundle bundle : productionBundleService
					.getBySchemaRevision(schemaRevision.getID())) {
				schemaRevisionNode
						.addChild(new RSLinkedNode<RSProductionBundle>(bundle,
								null));
			}
		}
		return new RSEntityUsageGraph<RSLibrary>(aLibrary, null, right);
	}

	/**
	 * No ID map is needed here, because revisions come straight from getBySchema and each can be
	 * attached to the root at once. The result has only a right side.
	 */
	private RSEntityUsageGraph<RSSchema> buildSchemaGraph(RSSchema aSchema)
			throws Exception {
		RSLinkedNode<RSSchema> right = new RSLinkedNode<RSSchema>(aSchema, null);
		// now schema revisions
		for (RSRevision<RSSchemaContent> schemaRevision : schemaRevisionService
				.getBySchema(aSchema.getID())) {
			RSLinkedNode<RSRevision<RSSchemaContent>> schemaRevisionNode = new RSLinkedNode<RSRevision<RSSchemaContent>>(
					schemaRevision, null);
			right.addChild(schemaRevisionNode);
			// now bundles
			for (RSProductionBundle bundle : productionBundleService
					.getBySchemaRevision(schemaRevision.getID())) {
				schemaRevisionNode
						.addChild(new RSLinkedNode<RSProductionBundle>(bundle,
								null));
			}
		}
		return new RSEntityUsageGraph<RSSchema>(aSchema, null, right);
	}

	/**
	 * Left side: the revision with its TX form as child, left out when the form is not found.
	 * Right side: the schema revisions that reference this revision, with their bundles. The two
	 * sides use separate root nodes for the same revision, so children added to one never show up
	 * under the other.
	 */
	private RSEntityUsageGraph<RSRevision<RSTXFormContent>> buildTXFormRevisionGraph(
			RSRevision<RSTXFormContent> aTXFormRevision) throws Exception {
		RSLinkedNode<RSRevision<RSTXFormContent>> left = new RSLinkedNode<RSRevision<RSTXFormContent>>(
				aTXFormRevision, null);
		RSTXForm txform = txformService.getByID(aTXFormRevision.getDescriptor());
		if (txform != null) {
			left.addChild(new RSLinkedNode<RSTXForm>(txform, null));
		}
		RSLinkedNode<RSRevision<RSTXFormContent>> right = new RSLinkedNode<RSRevision<RSTXFormContent>>(
				aTXFormRevision, null);
		// now schema revisions
		for (RSRevision<RSSchemaContent> schemaRevision : schemaRevisionService
				.getByReferencesToTXFormRevision(aTXFormRevision.getID())) {
			RSLinkedNode<RSRevision<RSSchemaContent>> schemaRevisionNode = new RSLinkedNode<RSRevision<RSSchemaContent>>(
					schemaRevision, null);
			right.addChild(schemaRevisionNode);
			// now bundles
			for (RSProductionBundle bundle : productionBundleService
					.getBySchemaRevision(schemaRevision.getID())) {
				schemaRevisionNode
						.addChild(new RSLinkedNode<RSProductionBundle>(bundle,
								null));
			}
		}
		return new RSEntityUsageGraph<RSRevision<RSTXFormContent>>(
				aTXFormRevision, left, right);
	}

	/**
	 * Same layout as buildTXFormRevisionGraph, using the library services and the schema revisions
	 * that reference this library revision.
	 */
	private RSEntityUsageGraph<RSRevision<RSLibraryContent>> buildLibraryRevisionGraph(
			RSRevision<RSLibraryContent> aLibraryRevision) throws Exception {
		RSLinkedNode<RSRevision<RSLibraryContent>> left = new RSLinkedNode<RSRevision<RSLibraryContent>>(
				aLibraryRevision, null);
		RSLibrary library = libraryService.getByID(aLibraryRevision
				.getDescriptor());
		if (library != null) {
			left.addChild(new RSLinkedNode<RSLibrary>(library, null));
		}
		RSLinkedNode<RSRevision<RSLibraryContent>> right = new RSLinkedNode<RSRevision<RSLibraryContent>>(
				aLibraryRevision, null);
		// now schema revisions
		for (RSRevision<RSSchemaContent> schemaRevision : schemaRevisionService
				.getByReferencesToLibraryRevision(aLibraryRevision.getID())) {
			RSLinkedNode<RSRevision<RSSchemaContent>> schemaRevisionNode = new RSLinkedNode<RSRevision<RSSchemaContent>>(
					schemaRevision, null);
			right.addChild(schemaRevisionNode);
			// now bundles
			for (RSProductionBundle bundle : productionBundleService
					.getBySchemaRevision(schemaRevision.getID())) {
				schemaRevisionNode
						.addChild(new RSLinkedNode<RSProductionBundle>(bundle,
								null));
			}
		}
		return new RSEntityUsageGraph<RSRevision<RSLibraryContent>>(
				aLibraryRevision, left, right);
	}

	/**
	 * Adds to the given node one child per library revision the schema revision references, with
	 * that revision's library as grandchild. libraryNodes caches library nodes by library ID
	 * within this call only. Example: references A1, A2 of library A and B1 of B give three
	 * revision nodes but only two libraryService lookups, and A1 and A2 share one A node. A
	 * revision that is not found is left out, and so is one whose library is not found.
	 */
	private void buildLibraryRevisionNodesForSchemaRevision(
			RSLinkedNode<RSRevision<RSSchemaContent>> aSchemaRevisionNode,
			RSRevision<RSSchemaContent> aSchemaRevision) throws Exception {
		Map<String, RSLinkedNode<RSLibrary>> libraryNodes = new HashMap<String, RSLinkedNode<RSLibrary>>();
		for (String libraryRevisionID : aSchemaRevision.getContent()
				.getLibraryRevisions()) {
			RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService
					.getByID(libraryRevisionID);
			if (libraryRevision != null) {
				RSLinkedNode<RSLibrary> libraryNode = libraryNodes
						.get(libraryRevision.getDescriptor());
				if (libraryNode != null) {
					aSchemaRevisionNode
							.addChild(new RSLinkedNode<RSRevision<RSLibraryContent>>(
									libraryRevision, null).addChild(libraryNode));
					// Skips the library lookup below, which an earlier revision of the same
					// library already did.
					continue;
				}
				RSLibrary library = libraryService.getByID(libraryRevision
						.getDescriptor());
				if (library != null) {
					libraryNode = new RSLinkedNode<RSLibrary>(library, null);
					// Only found libraries are cached, so a missing library is looked up again for
					// each further revision of it.
					libraryNodes.put(libraryRevision.getDescriptor(),
							libraryNode);
					aSchemaRevisionNode
							.addChild(new RSLinkedNode<RSRevision<RSLibraryContent>>(
									libraryRevision, null).addChild(libraryNode));
				}
			}
		}
	}

	/**
	 * Left side gathers what the schema revision references: its schema, its TX form revision with
	 * that form beneath it, and its library revisions with their libraries. Right side holds only
	 * its production bundles.
	 */
	private RSEntityUsageGraph<RSRevision<RSSchemaContent>> buildSchemaRevisionGraph(
			RSRevision<RSSchemaContent> aSchemaRevision) throws Exception {
		RSLinkedNode<RSRevision<RSSchemaContent>> left = new RSLinkedNode<RSRevision<RSSchemaContent>>(
				aSchemaRevision, null);
		RSSchema schema = schemaService.getByID(aSchemaRevision.getDescriptor());
		if (schema != null) {
			left.addChild(new RSLinkedNode<RSSchema>(schema, null));
		}
		RSRevision<RSTXFormContent> txformRevision = txformRevisionService
				.getByID(aSchemaRevision.getContent().getTxformRevision());
		// The TX form revision is added only when both the revision and its form are found; if the
		// form is missing, the revision is dropped along with it.
		if (txformRevision != null) {
			RSTXForm txform = txformService.getByID(txformRevision
					.getDescriptor());
			if (txform != null) {
				left.addChild(new RSLinkedNode<RSRevision<RSTXFormContent>>(
						txformRevision, null).addChild(new RSLinkedNode<RSTXForm>(txform, null)));
			}
		}
		// Shares the helper with buildProductionBundleGraph, so library revision nodes look the
		// same in both graphs.
		buildLibraryRevisionNodesForSchemaRevision(left, aSchemaRevision);
		RSLinkedNode<RSRevision<RSSchemaContent>> right = new RSLinkedNode<RSRevision<RSSchemaContent>>(
				aSchemaRevision, null);
		// now bundles
		for (RSProductionBundle bundle : productionBundleService
				.getBySchemaRevision(aSchemaRevision.getID())) {
			right.addChild(new RSLinkedNode<RSProductionBundle>(bundle, null));
		}
		return new RSEntityUsageGraph<RSRevision<RSSchemaContent>>(
				aSchemaRevision, left, right);
	}

	/**
	 * Left side only, right is null: the bundle, its schema revision, and under that the schema,
	 * the TX form revision with its form, and the library revisions. If the schema revision is not
	 * found, left keeps no children.
	 */
	private RSEntityUsageGraph<RSProductionBundle> buildProductionBundleGraph(
			RSProductionBundle aProductionBundle) throws Exception {
		RSLinkedNode<RSProductionBundle> left = new RSLinkedNode<RSProductionBundle>(
				aProductionBundle, null);
		RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService
				.getByID(aProductionBundle.getSchemaRevision());
		if (schemaRevision != null) {
			RSLinkedNode<RSRevision<RSSchemaContent>> schemaRevisionNode = new RSLinkedNode<RSRevision<RSSchemaContent>>(
					schemaRevision, null);
			left.addChild(schemaRevisionNode);
			RSSchema schema = schemaService.getByID(schemaRevision
					.getDescriptor());
			if (schema != null) {
				schemaRevisionNode.addChild(new RSLinkedNode<RSSchema>(schema,
						null));
			}
			RSRevision<RSTXFormContent> txformRevision = txformRevisionService
					.getByID(schemaRevision.getContent()
							.getTxformRevision());
			if (txformRevision != null) {
				RSTXForm txform = txformService.getByID(txformRevision
						.getDescriptor());
				if (txform != null) {
					schemaRevisionNode
							.addChild(new RSLinkedNode<RSRevision<RSTXFormContent>>(
									txformRevision, null)
									.addChild(new RSLinkedNode<RSTXForm>(
											txform, null)));
				}
			}
			buildLibraryRevisionNodesForSchemaRevision(schemaRevisionNode,
					schemaRevision);
		}
		return new RSEntityUsageGraph<RSProductionBundle>(aProductionBundle,
				left, null);
	}

	/**
	 * Looks the ID up in a fixed order: TX forms, libraries, schemas, TX form revisions, library
	 * revisions, schema revisions, then bundles. The first service returning non-null wins, so an
	 * ID known to two services is always shown as the earlier type. An unknown ID costs seven
	 * lookups and ends in an RSException.
	 */
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSEntityUsageGraph<? extends RSEntity> getUsageGraphByID(String aID)
			throws RSException {
		try {
			RSEntity entity = null;
			entity = txformService.getByID(aID);
			if (entity != null) {
				return buildTXFormGraph((RSTXForm) entity);
			}
			entity = libraryService.getByID(aID);
			if (entity != null) {
				return buildLibraryGraph((RSLibrary) entity);
			}
			entity = schemaService.getByID(aID);
			if (entity != null) {
				return buildSchemaGraph((RSSchema) entity);
			}
			entity = txformRevisionService.getByID(aID);
			if (entity != null) {
				// The generic casts are unchecked; the revision's content type follows from which
				// revision service answered.
				return buildTXFormRevisionGraph((RSRevision<RSTXFormContent>) entity);
			}
			entity = libraryRevisionService.getByID(aID);
			if (entity != null) {
				return buildLibraryRevisionGraph((RSRevision<RSLibraryContent>) entity);
			}
			entity = schemaRevisionService.getByID(aID);
			if (entity != null) {
				return buildSchemaRevisionGraph((RSRevision<RSSchemaContent>) entity);
			}
			entity = productionBundleService.getByID(aID);
			if (entity != null) {
				return buildProductionBundleGraph((RSProductionBundle) entity);
			}

			throw new RSException("no object found for id[" + aID + "]");
		} catch (RSException e) {
			// RSExceptions pass through unchanged. Any other exception from a service or builder
			// is wrapped with its message and cause, so callers only ever see RSException.
			throw e;
		} catch (Exception e) {
			throw new RSException(e.getMessage(), e);
		}
	}

	/**
	 * Two levels below the workspace: its TX forms, then each form's revisions. No schema or
	 * bundle links are added.
	 */
	private RSLinkedNode<RSWorkspace> buildTXFormNavigation(
			RSWorkspace aWorkspace) throws Exception {
		RSLinkedNode<RSWorkspace> result = new RSLinkedNode<RSWorkspace>(
				aWorkspace, null);
		for (RSTXForm txform : txformService.getByWorkspace(aWorkspace.getID())) {
			RSLinkedNode<RSTXForm> txformNode = new RSLinkedNode<RSTXForm>(txform,
					null);
			result.addChild(txformNode);
			for (RSRevision<RSTXFormContent> revision : txformRevisionService
					.getByTXForm(txform.getID())) {
				txformNode.addChild(new RSLinkedNode<RSRevision<RSTXFormContent>>(
						revision, null));
			}
		}
		return result;
	}

	/**
	 * Same two-level shape as buildTXFormNavigation, using libraries and their revisions.
	 */
	private RSLinkedNode<RSWorkspace> buildLibraryNavigation(
			RSWorkspace aWorkspace) throws Exception {
		RSLinkedNode<RSWorkspace> result = new RSLinkedNode<RSWorkspace>(
				aWorkspace, null);
		for (RSLibrary library : libraryService.getByWorkspace(aWorkspace.getID())) {
			RSLinkedNode<RSLibrary> libraryNode = new RSLinkedNode<RSLibrary>(library,
					null);
			result.addChild(libraryNode);
			for (RSRevision<RSLibraryContent> revision : libraryRevisionService
					.getByLibrary(library.getID())) {
				libraryNode.addChild(new RSLinkedNode<RSRevision<RSLibraryContent>>(
						revision, null));
			}
		}
		return result;
	}

	/**
	 * Goes one level deeper than the TX form and library trees, adding the production bundles
	 * under each schema revision. That costs one bundle query per revision.
	 */
	private RSLinkedNode<RSWorkspace> buildSchemaNavigation(
			RSWorkspace aWorkspace) throws Exception {
		RSLinkedNode<RSWorkspace> result = new RSLinkedNode<RSWorkspace>(
				aWorkspace, null);
		for (RSSchema schema : schemaService.getByWorkspace(aWorkspace.getID())) {
			RSLinkedNode<RSSchema> schemaNode = new RSLinkedNode<RSSchema>(schema,
					null);
			result.addChild(schemaNode);
			for (RSRevision<RSSchemaContent> revision : schemaRevisionService
					.getBySchema(schema.getID())) {
				RSLinkedNode<RSRevision<RSSchemaContent>> revisionNode = new RSLinkedNode<RSRevision<RSSchemaContent>>(
						revision, null);
				schemaNode.addChild(revisionNode);
				for (RSProductionBundle bundle : productionBundleService
						.getBySchemaRevision(revision.getID())) {
					revisionNode
							.addChild(new RSLinkedNode<RSProductionBundle>(bundle,
									null));
				}
			}
		}
		return result;
	}

	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSEntityNavigationStructure<? extends RSEntity> getNavigationStructure(
			String aWorkspaceID) throws RSException {
		try {
			// An unknown workspace ID ends here with an RSException before any tree is built.
			RSWorkspace workspace = workspaceService.getByID(aWorkspaceID);
			if (workspace == null) {
				throw new RSException("unknown workspace["+aWorkspaceID+"]");
			}
			// Builds three independent trees, each with its own root node for the same workspace.
			// They are passed in constructor order: TX forms, libraries, schemas.
			return new RSEntityNavigationStructure<RSWorkspace>(workspace,
					buildTXFormNavigation(workspace),
					buildLibraryNavigation(workspace),
					buildSchemaNavigation(workspace));
		} catch (RSException e) {
			throw e;
		} catch (Exception e) {
			throw new RSException(e.getMessage(), e);
		}
	}

	/**
	 * @param aTxformRevisionService
	 *            the txformRevisionService to set
	 */
	public void setTxformRevisionService(
			TXFormRevisionService aTxformRevisionService) {
		// Stores the reference as given, with no null check; both public methods use this service.
		txformRevisionService = aTxformRevisionService;
	}

	/**
	 * @param aLibraryRevisionService
	 *            the libraryRevisionService to set
	 */
	public void setLibraryRevisionService(
			LibraryRevisionService aLibraryRevisionService) {
		libraryRevisionService = aLibraryRevisionService;
	}

	/**
	 * @param aSchemaRevisionService
	 *            the schemaRevisionService to set
	 */
	public void setSchemaRevisionService(
			SchemaRevisionService aSchemaRevisionService) {
		schemaRevisionService = aSchemaRevisionService;
	}

	/**
	 * @param aTxformService
	 *            the txformService to set
	 */
	public void setTxformService(TXFormService aTxformService) {
		txformService = aTxformService;
	}

	/**
	 * @param aLibraryService
	 *            the libraryService to set
	 */
	public void setLibraryService(LibraryService aLibraryService) {
		libraryService = aLibraryService;
	}

	/**
	 * @param aSchemaService
	 *            the schemaService to set
	 */
	public void setSchemaService(SchemaService aSchemaService) {
		schemaService = aSchemaService;
	}

	/**
	 * @param aProductionBundleService
	 *            the productionBundleService to set
	 */
	public void setProductionBundleService(
			ProductionBundleService aProductionBundleService) {
		// Used by every graph builder and by buildSchemaNavigation to find the bundles of a schema
		// revision.
		productionBundleService = aProductionBundleService;
	}

	/**
	 * @param aWorkspaceService
	 *            the workspaceService to set
	 */
	public void setWorkspaceService(WorkspaceService aWorkspaceService) {
		// Used only by getNavigationStructure, to turn the workspace ID into the root entity.
		workspaceService = aWorkspaceService;
	}
}
