package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.service.RevisionService;

import java.util.List;
import java.util.Set;

/**
 * Revision service specialised to RSTXFormContent. It adds lifecycle switches, content-status
 * changes and lock handling on top of RevisionService.
 */
public interface TXFormRevisionService extends RevisionService<RSTXFormContent>
{
	RSRevision<RSTXFormContent> createAndAccept(final RSRevision<RSTXFormContent> aRevision) throws RSException; 
	/**
	 * protractLocks and checkLocks both take several lock IDs of one revision at once and return
	 * nothing, so failure shows only as RSException.
	 */
	void protractLocks(String aRevisionID, List<String> aLockIDs) throws RSException;
	void checkLocks(String aRevisionID, List<String> aLockIDs) throws RSException;
	RSRevision<RSTXFormContent> relock(RSRevision<RSTXFormContent> aRevision, boolean aCheckOnly) throws RSException;
	/**
	 * Unlike protractLocks and checkLocks, this returns the revision after its locks are released.
	 */
	RSRevision<RSTXFormContent> releaseLocks(String aRevisionID, List<String> aLockIDs) throws RSException;
	RSRevision<RSTXFormContent> updateRemote(RSRevision<RSTXFormContent> aRevision) throws RSException;
	/**
	 * Each update comes in a plain and a locked form. This pair covers remote updates, and
	 * updateAndAccept and updateLockedAndAccept below follow the same split.
	 */
	RSRevision<RSTXFormContent> updateLockedRemote(RSRevision<RSTXFormContent> aRevision) throws RSException;

	/**
	 * Eine Revision aktualisieren und freigeben.
	 * 
	 * @param aRevision die Revision die zu speichern ist.
	 * @return die gespeicherte Revision
	 * @throws RSException falls die Operation nicht ausgeführt werden kann
	 */
	RSRevision<RSTXFormContent> updateAndAccept(final RSRevision<RSTXFormContent> aRevision) throws RSException;
	/**
	 * Overload that also takes an RSCallable typed on the revision and Void.
	 */
	RSRevision<RSTXFormContent> updateAndAccept(final RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException;
	RSRevision<RSTXFormContent> updateLockedAndAccept(final RSRevision<RSTXFormContent> aRevision) throws RSException;
	RSRevision<RSTXFormContent> updateLockedAndAccept(final RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException;

	/**
	 * Revision für Entwicklung freischalten.
	 * 
	 * @param aRevisionID die Revision die ins Edit versetzt werden soll
	 * @return die bearbeitete Revision
	 * @throws RSException falls die Lifecycle-Phase nicht gewechselt werden darf
	 */
	RSRevision<RSTXFormContent> switchToEdit(String aRevisionID) throws RSException;

	/**
	 * switchToTest and switchToRejected follow the same pattern as switchToEdit: a revision ID
	 * goes in, the changed revision comes out, and RSException is thrown if the phase change is
	 * refused.
	 */
	RSRevision<RSTXFormContent> switchToTest(String aRevisionID) throws RSException;

	RSRevision<RSTXFormContent> switchToRejected(String aRevisionID) throws RSException;

	/**
	 * Revision für Produktion freischalten.
	 * 
	 * @param aRevisionID die Revision die freigeschaltet werden soll
	 * @return die bearbeitete Revision
	 * @throws RSException falls die Lifecycle-Phase nicht gewechselt werden darf
	 */
	RSRevision<RSTXFormContent> switchToAccepted(String aRevisionID) throws RSException;
	/**
	 * switchToAccepted and quickAccept also have overloads with the same RSCallable parameter as
	 * updateAndAccept.
	 */
	RSRevision<RSTXFormContent> switchToAccepted(String aRevisionID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException;
	RSRevision<RSTXFormContent> quickAccept(String aRevisionID) throws RSException;
	RSRevision<RSTXFormContent> quickAccept(String aRevisionID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException;

	/**
	 * Revision deaktivieren.
	 * 
	 * @param aRevisionID die Revision die deaktiviert werden soll
	 * @return die bearbeitete Revision
	 * @throws RSException falls die Lifecycle-Phase nicht gewechselt werden darf
	 */
	RSRevision<RSTXFormContent> switchToDeprecated(String aRevisionID) throws RSException;

	/**
	 * Revision State zurücksetzen.
	 * 
	 * @param aRevisionID die Revision
	 * @param aState der neue State
	 * @param aMessage die Meldung
	 * @return die bearbeitete Revision
	 * @throws RSException falls nicht zurückgesetzt werden darf
	 */
	RSRevision<RSTXFormContent> resetContentStatus(String aRevisionID, String aState, String aMessage) throws RSException;

	/**
	 * Revision State aktivieren.
	 * 
	 * @param aRevisionID die Revision
	 * @param aState der neue State
	 * @param aMessage die Meldung
	 * @return die bearbeitete Revision
	 * @throws RSException falls nicht aktiviert werden darf
	 */
	RSRevision<RSTXFormContent> activateContentStatus(String aRevisionID, String aState, String aMessage) throws RSException;

	/**
	 * Revision State abschliessen.
	 * 
	 * @param aRevisionID die Revision
	 * @param aState der neue State
	 * @param aMessage die Meldung
	 * @return die bearbeitete Revision
	 * @throws RSException falls nicht abgeschlossen werden darf
	 */
	RSRevision<RSTXFormContent> completeContentStatus(String aRevisionID, String aState, String aMessage) throws RSException;

	/**
	 * Revision State im Fehler setzen.
	 * 
	 * @param aRevisionID die Revision
	 * @param aState der neue State
	 * @param aProperties properties für die Task
	 * @param aMessage die Meldung
	 * @return die bearbeitete Revision
	 * @throws RSException falls nicht auf Fehler gesetzt werden darf
	 */
	RSRevision<RSTXFormContent> errorContentStatus(String aRevisionID, String aState, RSProperties aProperties, String aMessage) throws RSException;

	/**
	 * Revisionen zum TXForm lesen.
	 * 
	 * @param aTxformID die ID für das TXForm, dessen Revisionen gelesen werden sollen
	 * @return die Liste der Revisionen
	 * @throws RSException falls die Operationen schief geht
	 */
	List<RSRevision<RSTXFormContent>> getByTXForm(String aTxformID) throws RSException;

	/**
	 * Revisionen eines TXForms mit LifecyclePhasen lesen.
	 * 
	 * @param aTxFormID die ID des zugehörigen TXForm
	 * @param aPhases das Set der gesuchten RSLifecyclePhases
	 * @return die Liste der Revisionen
	 * @throws RSException falls die Operationen schief geht
	 */
	List<RSRevision<RSTXFormContent>> getByTXFormAndPhases(String aTxFormID, Set<RSLifecyclePhase> aPhases) throws RSException;

	/**
	 * Revisionen zum TXForm löschen.
	 * 
	 * @param aTxformID die ID für das TXForm, dessen Revisionen gelöscht werden sollen
	 * @throws RSException falls die Operationen schief geht
	 */
	void delete(String aTxformID) throws RSException;
}
