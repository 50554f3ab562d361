/*
 * Remote lock operations, each limited by Spring Security to ROLE_ROOT: acquiring returns a Long
 * id, which protract and release then take to extend the deadline or free the lock.
 */
package com.welreren.oms.invoker.service.lock;

import org.springframework.security.access.annotation.Secured;

public interface LockServiceRemote
{
    @Secured({"ROLE_ROOT"})
    Long acqureLock(final String aLockName, final long aDeadline, final int aMaxAcquires) throws LockServiceException;
    @Secured({"ROLE_ROOT"})
    void protractLock(final Long aLockId, final long aNewDeadline) throws LockServiceException;
    @Secured({"ROLE_ROOT"})
    void releaseLock(final Long aLockId) throws LockServiceException;
}
