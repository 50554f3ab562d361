/*
 * Runs an intercepted persistence call through an AspectJ join point and, on any failure,
 * interrupts the storage garbage collector, logs the original error and rethrows a generic
 * exception. Storage failures stay RSStorageException so callers can still tell them apart, while
 * every other Throwable becomes a plain RSException.
 */
package de.welreren.rs.server.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.service.StorageItemGarbageCollector;

import org.aspectj.lang.ProceedingJoinPoint;

public class PersistenceCallHandler extends RSAbstractService {
    /**
     * Must be injected before the first failing call, since both catch branches use it.
     */
    private StorageItemGarbageCollector garbageCollector;

    public Object handlePersistenceCall(final ProceedingJoinPoint aCall) throws RSException {
        try {
            return aCall.proceed();
        } catch (RSStorageException e) {
            garbageCollector.interruptGC();
            log.error(e.getMessage(),e);
            throw new RSStorageException("internal system error");
        }catch(Throwable t){
            garbageCollector.interruptGC();
            log.error(t.getMessage(),t);
            throw new RSException("internal system error");
        }
    }

    public void setGarbageCollector(final StorageItemGarbageCollector aGarbageCollector) {
        this.garbageCollector = aGarbageCollector;
    }
}
