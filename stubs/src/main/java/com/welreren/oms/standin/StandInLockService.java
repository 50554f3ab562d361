/*
 * Stand-in for the OMS server (see OMSServerStandIn): part of its in-memory services.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.lock.LockServiceException;
import com.welreren.oms.invoker.service.lock.LockServiceRemote;

import java.util.HashMap;
import java.util.Map;

/**
 * Named locks with a deadline; a lock whose deadline has passed is free again.
 */
public class StandInLockService implements LockServiceRemote {
    private final Map<Long, String> names = new HashMap<Long, String>();
    private final Map<Long, Long> deadlines = new HashMap<Long, Long>();
    private long ids;

    public synchronized Long acqureLock(String aLockName, long aDeadline, int aMaxAcquires) throws LockServiceException {
        int held = 0;
        for (Map.Entry<Long, String> next : names.entrySet()) {
            if (next.getValue().equals(aLockName) && deadlines.get(next.getKey()) > System.currentTimeMillis()) {
                held++;
            }
        }
        if (held >= aMaxAcquires) {
            throw new LockServiceException("lock[" + aLockName + "] is held " + held + " times");
        }
        Long id = ++ids;
        names.put(id, aLockName);
        deadlines.put(id, aDeadline);
        return id;
    }

    public synchronized void protractLock(Long aLockId, long aNewDeadline) throws LockServiceException {
        if (!names.containsKey(aLockId)) {
            throw new LockServiceException("unknown lock[" + aLockId + "]");
        }
        deadlines.put(aLockId, aNewDeadline);
    }

    /**
     * The deadline of a lock, or null for a lock that is not held.
     */
    public synchronized Long getDeadline(Long aLockId) {
        return deadlines.get(aLockId);
    }

    public synchronized void releaseLock(Long aLockId) {
        names.remove(aLockId);
        deadlines.remove(aLockId);
    }
}
