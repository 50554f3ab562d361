/*
 * Remote process operations, each restricted to ROLE_ROOT through Spring Security's Secured
 * annotation. One group works on a session: registerSession returns a String, and the other
 * session calls take a String aSessionId to add or remove destinations, fetch an update from a
 * given version, extend, reset or unregister the session. A second group works on processes by
 * Long id: schedule, activate, read, update, terminate and query. Activation and update may also
 * fail with LockServiceException.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.lock.LockServiceException;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.annotation.Secured;

public interface ProcessServiceRemote
{
    @Secured({"ROLE_ROOT"})
    String registerSession() throws ProcessServiceException;
    @Secured({"ROLE_ROOT"})
    void addDestination(final String aSessionId, final String aDestination) throws ProcessServiceException;
    @Secured({"ROLE_ROOT"})
    void removeDestination(final String aSessionId, final String aDestination) throws ProcessServiceException;
    @Secured({"ROLE_ROOT"})
    void getUpdate(final String aSessionId, final Long aVersion) throws ProcessServiceException;
    @Secured({"ROLE_ROOT"})
    void unregisterSession(final String aSessionId) throws ProcessServiceException;
    @Secured({"ROLE_ROOT"})
    void protractSession(final String aSessionId) throws ProcessServiceException;

    /**
     * Returns the Long id that the activate, get, update and terminate methods take; process
     * variables are passed as a raw Map.
     */
    @Secured("ROLE_ROOT")
    Long scheduleProcess(int aDefinitionId, List<String> aBranches, Map aProcessVariables) throws ProcessServiceException;
    /**
     * The overloads add a previous activity id and then an activity id; all three may throw lock
     * failures as well as process failures.
     */
    @Secured({"ROLE_ROOT"})
    void activateProcess(final Long aProcessId) throws ProcessServiceException, LockServiceException;
    @Secured({"ROLE_ROOT"})
    void activateProcess(final Long aProcessId, final Long aPrevActivityId) throws ProcessServiceException, LockServiceException;
    @Secured({"ROLE_ROOT"})
    void activateProcess(final Long aProcessId, final Long aPrevActivityId, final Long aActivityId) throws ProcessServiceException, LockServiceException;
    @Secured({"ROLE_ROOT"})
    Process getProcess(final Long aProcessId) throws ProcessServiceException;
    /**
     * Takes a revision alongside the updated variables and may fail on a lock as well as on the
     * process.
     */
    @Secured({"ROLE_ROOT"})
    void updateProcess(final Long aProcessId, final long aRevision, Map aUpdatedProcessVariables) throws ProcessServiceException, LockServiceException;
    @Secured("ROLE_ROOT")
    void terminateProcess(final Long aProcessId) throws ProcessServiceException;
    /**
     * The overloads add updated variables and then a cause code to the termination.
     */
    @Secured("ROLE_ROOT")
    void terminateProcess(final Long aProcessId, Map aUpdatedProcessVariables) throws ProcessServiceException;
    @Secured("ROLE_ROOT")
    void terminateProcess(final Long aProcessId, Map aUpdatedProcessVariables, final String aCauseCode) throws ProcessServiceException;

    @Secured({"ROLE_ROOT"})
    void reset(final String aSessionId) throws ProcessServiceException;

    /**
     * Returns the processes selected by the request's match rule, wrapped in a
     * ProcessQueryResponse.
     */
    @Secured("ROLE_ROOT")
    ProcessQueryResponse query(final ProcessQueryRequest aRequest) throws ProcessServiceException;
}
