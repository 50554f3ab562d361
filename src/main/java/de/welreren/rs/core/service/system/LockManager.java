/*
 * Takes the system-wide lock through SystemService and attaches a SystemLockProtractor thread that
 * keeps renewing it. The protractor is stored in the returned lock under "protractor", and
 * unlockSystem reads it from there to stop renewal before releasing the token. The retrying
 * overload repeats the single attempt until it succeeds or the try limit is used up.
 */
package de.welreren.rs.core.service.system;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.system.SystemService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LockManager {

    private Log log = LogFactory.getLog(this.getClass());

    private static final String PROTRACTOR_KEY = "protractor";

    private SystemService systemService;

    public RSProperties lockSystem(int aTriesLimit, long aRetryTimeout, Runnable aProtractErrorHandler) throws Exception {

        RSProperties lock = null;
        int cnt = 0;

        // A limit of -1 retries without end. With a limit of 0 the loop never runs, and the method
        // throws with cnt 0.
        while ((lock == null) && ((aTriesLimit == -1) || aTriesLimit > cnt)) {
            try {
                lock = lockSystem(aProtractErrorHandler);
            } catch (Throwable t) {
                // cnt only counts failures, and the post-increment compares the old value. With
                // limit 3, failures at cnt 0, 1 and 2 each sleep, and cnt reaches 3 so the loop
                // ends. A wait therefore also follows the last failed try. With -1 the
                // short-circuit skips the increment.
                if ((aTriesLimit == -1) || aTriesLimit > (cnt++)) {
                    log.warn("can't lock system -> would try again in "+aRetryTimeout+"ms, reason:"+t.getMessage(), t);
                    Thread.sleep(aRetryTimeout);
                }
            }
        }

        if (lock == null) {
            throw new Exception("can't lock system after the tries["+cnt+"] with retry-timeout["+aRetryTimeout+"]");
        }

        return lock;

    }

    public RSProperties lockSystem(Runnable aProtractErrorHandler) throws Exception {

        // The lock is taken before any protractor exists, so a failure here starts no thread.
        RSProperties lock = this.systemService.lockSystem();

        SystemLockProtractor protractor = new SystemLockProtractor(lock, aProtractErrorHandler);
        protractor.setSystemService(this.systemService);
        protractor.start();

        // Storing the protractor in the lock hands ownership of the thread to whoever holds the
        // lock.
        lock.set(PROTRACTOR_KEY, protractor);

        return lock;
    }

    public void unlockSystem(RSProperties aLock) throws Exception {
        try {
            SystemLockProtractor protractor = (SystemLockProtractor) aLock.get(PROTRACTOR_KEY);
            if (protractor != null) {
                try {
                    // This only sets a flag. The protractor thread stops within about one second
                    // and is not waited for.
                    protractor.interrupt();
                } catch (Throwable t) {
                    log.warn("could not interrupt lock-protractor");
                }
            }
            // The token is released even when no protractor is attached. Any failure reaches the
            // caller as is.
            this.systemService.unlockSystem((String)aLock.get("token"));
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A failure is logged instead of thrown, so cleanup code can call this without its own try
     * block.
     */
    public void unlockSystemSilently(RSProperties aLock) {
        try {
            this.unlockSystem(aLock);
        } catch (Exception e) {
            log.warn("can't unlock system", e);
        }
    }


    public void setSystemService(SystemService aSystemService) {
        this.systemService = aSystemService;
    }

}
