/*
 * Remote-facing layer that forwards each call to the local DocxworldLinkService and wraps the
 * result in an RSEntityRemote. Each link's schema, that schema's workspace and its production
 * bundle are looked up after the delegated call returns and added to the wrapper, keyed by their
 * IDs. This lets a client receive a link together with its referenced objects in one response.
 * Validation, locking and transactions all come from the delegated service, and delete returns
 * nothing to wrap.
 */
package de.welreren.rs.workspace.service.docxworld;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.List;

/**
 * It has no transaction annotation of its own, so reference lookups are not part of the delegated
 * call's transaction.
 */
public class DocxworldLinkServiceRemoteImpl extends RSAbstractService implements DocxworldLinkServiceRemote {

	/**
	 * The local service that performs every operation. The other three services only resolve
	 * references.
	 */
	private DocxworldLinkService docxworldLinkService;
	private SchemaService schemaService;
	private WorkspaceService workspaceService;
	private ProductionBundleService productionBundleService;

	/**
	 * Inserts referenced objects of aLink into aEntity.
	 * @param <T>
	 * @param aEntity
	 * @param aLink
	 * @return
	 * @throws RSException
	 */
	private <T> RSEntityRemote<T> insertDocxworldLinkReferenceObjects(final RSEntityRemote<T> aEntity, final RSDocxworldLink aLink) throws RSException {
		// A null link, such as a lookup that found nothing, leaves the wrapper without references.
		if (aLink == null) {
			return aEntity;
		}
		// The id variable is reused for the schema, workspace and bundle keys. Lookup results are
		// added even when they are null.
		String id = aLink.getSchema();
		RSSchema schema = null;
		if (id != null) {
			schema = this.schemaService.getByID(id);
			aEntity.add(id, schema);
			if (schema != null) {
				id = schema.getWorkspace();
				if (id != null) {
					aEntity.add(id, this.workspaceService.getByID(id));
				}
			}
			// The bundle is resolved only when the link has a schema. Special names such as "TEST"
			// are looked up like any other ID. For example, a link with schema "S1" in workspace
			// "W1" and bundle "B1" adds the entries S1, W1 and B1.
			id = aLink.getBundle();
			RSProductionBundle bundle = null;
			if (id != null) {
				bundle = this.productionBundleService.getByID(id);
				aEntity.add(id, bundle);
			}
		}
		return aEntity;
	}

	/**
	 * Returns a RSEntityRemote&lt;RSDocxworldLink&gt; containing aLink.
	 * @param aLink
	 * @return
	 * @throws RSException
	 */
	private RSEntityRemote<RSDocxworldLink> getRSEntityRemote(final RSDocxworldLink aLink) throws RSException {
		RSEntityRemote<RSDocxworldLink> entity = RSEntityRemote.create(aLink);
		entity = insertDocxworldLinkReferenceObjects(entity, aLink);
		return entity;
	}
	
	/**
	 * References of all links are merged into the single list wrapper. A schema shared by several
	 * links is added once per link under the same key. A null list gives a wrapper without
	 * references.
	 */
	private RSEntityRemote<List<RSDocxworldLink>> getRSEntityRemote(final List<RSDocxworldLink> aLinks) throws RSException {
		RSEntityRemote<List<RSDocxworldLink>> entity = RSEntityRemote.create(aLinks);
		if (aLinks != null) {
			for (final RSDocxworldLink next : aLinks) {
				entity = insertDocxworldLinkReferenceObjects(entity, next);
			}
		}
		return entity;
	}
	
	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote#create(de.welreren.rs.workspace.api.RSDocxworldLink)
	 */
	@Override
	public RSEntityRemote<RSDocxworldLink> create(final RSDocxworldLink aLink) throws RSException {
		// The wrapped link is the newly created one with its generated ID.
		return getRSEntityRemote(this.docxworldLinkService.create(aLink));
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote#delete(java.lang.String)
	 */
	@Override
	public void delete(final String aID) throws RSException {
		// Forwarded unchanged, so an unknown ID is silently ignored, just as in the local service.
		this.docxworldLinkService.delete(aID);
	}
	
	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote#getBySchema(java.lang.String)
	 */
	@Override
	public RSEntityRemote<List<RSDocxworldLink>> getBySchema(final String aSchema) throws RSException {
		return getRSEntityRemote(this.docxworldLinkService.getBySchema(aSchema));
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote#getByWorkspace(java.lang.String)
	 */
	@Override
	public RSEntityRemote<List<RSDocxworldLink>> getByWorkspace(final String aWorkspace) throws RSException {
		return getRSEntityRemote(this.docxworldLinkService.getByWorkspace(aWorkspace));
	}
	
	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote#getByID(java.lang.String)
	 */
	@Override
	public RSEntityRemote<RSDocxworldLink> getByID(final String aID) throws RSException {
		// A missing link is wrapped as returned, without references.
		return getRSEntityRemote(this.docxworldLinkService.getByID(aID));
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote#getByContract(java.lang.String)
	 */
	@Override
	public RSEntityRemote<RSDocxworldLink> getByContract(final String aContract) throws RSException {
		return getRSEntityRemote(this.docxworldLinkService.getByContract(aContract));
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote#update(de.welreren.rs.workspace.api.RSDocxworldLink)
	 */
	@Override
	public RSEntityRemote<RSDocxworldLink> update(final RSDocxworldLink aLink) throws RSException {
		return getRSEntityRemote(this.docxworldLinkService.update(aLink));
	}

	public void setDocxworldLinkService(final DocxworldLinkService aDocxworldLinkService) {
		this.docxworldLinkService = aDocxworldLinkService;
	}

	public void setSchemaService(final SchemaService aSchemaService) {
		this.schemaService = aSchemaService;
	}

	public void setWorkspaceService(final WorkspaceService aWorkspaceService) {
		this.workspaceService = aWorkspaceService;
	}

	public void setProductionBundleService(final ProductionBundleService aProductionBundleService) {
		this.productionBundleService = aProductionBundleService;
	}

}
