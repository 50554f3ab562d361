package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSTXForm;

import java.util.List;

/**
 * Remote counterpart of TXFormService, with every result wrapped in RSEntityRemote. It doesn't
 * extend WorkspaceObjectService, so create, update, getByID and getByWorkspace are declared here.
 * It adds activate and deactivate, which the local interface doesn't declare, while reading by a
 * set of lifecycle phases exists only locally.
 */
public interface TXFormServiceRemote
{
	/**
	 * Create a new TXForm in the repository.
	 * 
	 * @param aTXForm the new txform assigned to a workspace
	 * @return the new TXForm
	 * @throws RSException in case the new TXForm is not accepted by the server
	 */
	RSEntityRemote<RSTXForm> create(RSTXForm aTXForm) throws RSException;

	/**
	 * Update a TXForm.
	 * 
	 * @param aTXForm the updated TXForm
	 * @return the updated TXForm
	 * @throws RSException in case the update is not accepted
	 */
	RSEntityRemote<RSTXForm> update(RSTXForm aTXForm) throws RSException;

	/**
	 * Get a TXForm by ID
	 * 
	 * @param aTXFormID the id of the TXForm to read
	 * @return the TXForm for the ID
	 * @throws RSException in case the operations goes wrong
	 */
	RSEntityRemote<RSTXForm> getByID(String aTXFormID) throws RSException;

	/**
	 * Yield TXForms for a workspace.
	 * 
	 * @param aWorkspaceID workspace ID
	 * @return all TXForms for the workspace
	 * @throws RSException in case the operations goes wrong
	 */
	RSEntityRemote<List<RSTXForm>> getByWorkspace(String aWorkspaceID) throws RSException;

	/**
	 * Change the lifecycle phase for the TXForm
	 * 
	 * @param aTXFormID the id of the TXForm to be changed
	 * @param aLifecyclePhase the lifecycle phase to be set
	 * @return the updated RSTXForm
	 * @throws RSException in case the PhaseChange is not permitted
	 */
	RSEntityRemote<RSTXForm> switchToLifecyclePhase(String aTXFormID, RSLifecyclePhase aLifecyclePhase) throws RSException;

	/**
	 * Schalte das TXForm für ein Zielsystem frei.
	 * 
	 * @param aTXFormID die ID des TXForms, das freigeschalten werden soll
	 * @return das bearbeitete TXForm
	 * @throws RSException falls die Lifecycle-Phase nicht gewechselt werden darf
	 */
	RSEntityRemote<RSTXForm> activate(String aTXFormID) throws RSException;

	/**
	 * Sperre das TXForm für ein Zielsystem.
	 * 
	 * @param aTXFormID die ID des TXForms, das gesperrt werden soll
	 * @return das bearbeitete TXForm
	 * @throws RSException falls die Lifecycle-Phase nicht gewechselt werden darf
	 */
	RSEntityRemote<RSTXForm> deactivate(String aTXFormID) throws RSException;
}
