package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.service.WorkspaceObjectService;

import java.util.List;
import java.util.Set;

/**
 * Local service for TXForms, with its basic object operations coming from WorkspaceObjectService.
 * Results come back directly rather than wrapped in RSEntityRemote. The exclusive lock spans both
 * TXForm and TXForm revision changes.
 */
public interface TXFormService extends WorkspaceObjectService<RSTXForm>
{
	/**
	 * TXForms eines Workspaces mit LifecyclePhasen lesen.
	 * 
	 * @param aWorkspaceID die ID des zugehörigen Workspaces
	 * @param aPhases das Set der gesuchten RSLifecyclePhases
	 * @return die Liste der TXForms
	 * @throws RSException falls die Operationen schief geht
	 */
	List<RSTXForm> getByWorkspaceAndPhases(String aWorkspaceID, Set<RSLifecyclePhase> aPhases) throws RSException;

	/**
	 * Change the lifecycle phase for the TXForm
	 * 
	 * @param aTXFormID the id of the TXForm to be changed
	 * @param aLifecyclePhase the lifecycle phase to be set
	 * @return the updated RSTXForm
	 * @throws RSException in case the PhaseChange is not permitted
	 */
	RSTXForm switchToLifecyclePhase(String aTXFormID, RSLifecyclePhase aLifecyclePhase) throws RSException;

	/**
	 * get an exclusive lock for TXForm and TXFormRevision modifications.
	 * 
	 * @throws RSException in case the lock can't be obtained
	 */
	void getExclusiveLock() throws RSException;
}
