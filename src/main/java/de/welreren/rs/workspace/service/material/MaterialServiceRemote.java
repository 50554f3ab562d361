/*
 * Wraps a MaterialService and turns each returned material, or list of materials, into an
 * RSEntityRemote that also carries the objects the material refers to. Every public call except
 * delete first delegates to materialService, then passes the result through getRSEntityRemote.
 * getRSEntityRemote creates the entity and lets insertReferenceObjects add the material's
 * workspace, fetched from workspaceService, and its preview data, read through a reader that
 * dataReaderFactory picks for that material. delete only delegates. The three collaborators are
 * set through the Spring setters and must all be in place before any call.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.material.MaterialService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.List;

public abstract class MaterialServiceRemote <T extends RSWorkspaceMaterial> extends RSAbstractService {

	private MaterialService <T> materialService;
	private WorkspaceService workspaceService;
	private DataReaderFactory <?> dataReaderFactory;
	
	/**
	 * Adds references keyed by their identifiers: the workspace under its ID and the preview data
	 * under its locator. A null material, as getByID may return for an unknown ID, leaves the
	 * entity unchanged.
	 */
	private <S> RSEntityRemote <S> insertReferenceObjects (
			RSEntityRemote <S> aEntity,
			T aMaterial
			) throws RSException {
		
		if (aMaterial == null) return aEntity;
		
		// -------------------
		//     Workspace
		// -------------------
		String workspaceID = aMaterial.getWorkspace();
		if (workspaceID != null) {
			aEntity.add (workspaceID, workspaceService.getByID (workspaceID));
		}
		
		// -------------------
		//      Preview
		// -------------------
		if (aMaterial.getPreviewLocator () != null) {
			Object previewData = dataReaderFactory.getReader (aMaterial).getItem (aMaterial.getPreviewLocator ());
			aEntity.add (aMaterial.getPreviewLocator (), previewData);
		}
		return aEntity;
	}
	
	private RSEntityRemote <T> getRSEntityRemote (
			T aMaterial
			) throws RSException {
		
		RSEntityRemote <T> result = RSEntityRemote.create (aMaterial);
		result = insertReferenceObjects (result, aMaterial);
		return result;
	}
	
	/**
	 * All materials of the list add their references to one shared entity, so two materials in the
	 * same workspace both add under that workspace ID. A null list gives an entity with no
	 * references.
	 */
	private RSEntityRemote <List <T>> getRSEntityRemote (
			List <T> aMaterials
			) throws RSException {
		
		RSEntityRemote <List <T>> result = RSEntityRemote.create (aMaterials);
		
		if (aMaterials != null) {
			for (T material : aMaterials) {
				result = insertReferenceObjects (result, material);
			}
			return result;
		}
		
		return result;
	}
	
	public RSEntityRemote <T> create (
			T aMaterial
			) throws RSException {
		return getRSEntityRemote (materialService.create (aMaterial));
	}

	public RSEntityRemote <T> update (
			T aMaterial
			) throws RSException {
		return getRSEntityRemote (materialService.update (aMaterial));
	}
	
	public RSEntityRemote <T> getByID (
			String aID
			) throws RSException {
		return getRSEntityRemote (materialService.getByID (aID));
	}

	public RSEntityRemote <List <T>> getByWorkspace (
			String aWorkspace
			) throws RSException {
		
		return getRSEntityRemote (materialService.getByWorkspace (aWorkspace));
	}
	
	public void delete (
			String aID
			) throws RSException {
		
		materialService.delete (aID);
	}
	
	// ---------------------------------------------------------------------
	//  Spring
	// ---------------------------------------------------------------------

	public void setWorkspaceService (WorkspaceService aWorkspaceService) {
		workspaceService = aWorkspaceService;
	}
	public void setMaterialService (MaterialService <T> aMaterialService) {
		materialService = aMaterialService;
	}
	public void setDataReaderFactory (DataReaderFactory <?> aDataReaderFactory) {
		dataReaderFactory = aDataReaderFactory;
	}
}
