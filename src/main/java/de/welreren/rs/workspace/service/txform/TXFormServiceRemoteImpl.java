/*
 * Client-facing wrapper around the TXForm service: every result is packed into an RSEntityRemote,
 * with the referenced workspace attached under its own ID so a caller gets the form and its
 * workspace in one reply. activate and deactivate read the form first and return it unchanged when
 * it is already in the target phase. Otherwise they delegate to the phase switch.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.txform.TXFormServiceRemote;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.List;

public class TXFormServiceRemoteImpl extends RSAbstractService implements TXFormServiceRemote {

	private TXFormService    txformService;
	
	private WorkspaceService workspaceService;

	
	/**
	 * A null form, such as from getByID on an unknown ID, gives an empty wrapper rather than an
	 * exception; a form with a workspace ID gets that workspace looked up and added under the ID.
	 */
	private RSEntityRemote<RSTXForm> getRSEntityRemote(RSTXForm aTXForm) throws RSException {
		RSEntityRemote<RSTXForm> entity = new RSEntityRemote<RSTXForm>();
		entity.setObject(aTXForm);
		if (aTXForm == null) {
			return entity;
		}
		final String workspaceID = aTXForm.getWorkspace();
		if (workspaceID != null) {
			entity.add(workspaceID, workspaceService.getByID(workspaceID));
		}
		return entity;
	}
	
	@Override
	public RSEntityRemote<RSTXForm> create(RSTXForm aTXForm) throws RSException {
		return getRSEntityRemote(txformService.create(aTXForm));
	}

	@Override
	public RSEntityRemote<RSTXForm> update(RSTXForm aTXForm) throws RSException {
		return getRSEntityRemote(txformService.update(aTXForm));
	}

	@Override
	public RSEntityRemote<RSTXForm> getByID(String aID) throws RSException {
		return getRSEntityRemote(txformService.getByID(aID));
	}

	/**
	 * Only forms in active phases are listed, and the workspace is attached only when at least one
	 * form is found, so an empty result carries no workspace entry.
	 */
	@Override
	public RSEntityRemote<List<RSTXForm>> getByWorkspace(String aWorkspace) throws RSException {
		RSEntityRemote<List<RSTXForm>> entity = new RSEntityRemote<List<RSTXForm>>();
		final List<RSTXForm> forms = txformService.getByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ACTIVE_PHASES);
		entity.setObject(forms);
		if (forms.size() > 0) {
			entity.add(aWorkspace, workspaceService.getByID(aWorkspace));
		}
		return entity;
	}

	@Override
	public RSEntityRemote<RSTXForm> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
		return getRSEntityRemote(txformService.switchToLifecyclePhase(aID, aPhase));
	}

	/**
	 * The read and the switch are two separate service calls; the switch still goes through the
	 * workflow check in the underlying service.
	 */
	@Override
	public RSEntityRemote<RSTXForm> activate(String aID) throws RSException {
		RSTXForm txform = txformService.getByID(aID);
		if (txform == null) {
			throw new RSException("unknown txform[" + aID + "]");
		}
		if (RSLifecyclePhase.ACTIVE.equals(txform.getPhase())) {
			// already active
			return getRSEntityRemote(txform);
		}
		return switchToLifecyclePhase(aID, RSLifecyclePhase.ACTIVE);
	}

	/**
	 * Mirrors activate: it is a no-op when the form is already INACTIVE, and an unknown ID throws
	 * a plain RSException.
	 */
	@Override
	public RSEntityRemote<RSTXForm> deactivate(String aID) throws RSException {
		RSTXForm txform = txformService.getByID(aID);
		if (txform == null) {
			throw new RSException("unknown txform[" + aID + "]");
		}
		if (RSLifecyclePhase.INACTIVE.equals(txform.getPhase())) {
			// already inactive
			return getRSEntityRemote(txform);
		}
		return switchToLifecyclePhase(aID, RSLifecyclePhase.INACTIVE);
	}
	
	public void setTxformService(TXFormService aTxformService) {
		txformService = aTxformService;
	}

	public void setWorkspaceService(WorkspaceService aWorkspaceService) {
		workspaceService = aWorkspaceService;
	}
		
}
