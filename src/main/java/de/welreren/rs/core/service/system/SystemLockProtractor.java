/*
 * Runs on its own thread and keeps a system lock alive by calling protractSystemLock with the
 * lock's token about every 20 seconds, checking its stop flag once a second. interrupt sets that
 * volatile flag so the loop ends. Any failure is logged and handed to the wrapped error handler.
 * tearDown runs whenever the thread ends, and closes an injected application context when it can.
 * LockManager creates one per lock, sets the service and calls start, and it does not set a
 * context.
 */
package de.welreren.rs.core.service.system;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.SystemObject;
import de.welreren.rs.core.api.system.SystemService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

public class SystemLockProtractor implements Runnable, SystemObject, ApplicationContextAware {

    protected Log log = LogFactory.getLog(this.getClass());

    private SystemService systemService;

    /**
     * volatile so a flag set by the caller of interrupt on another thread is seen by the loop.
     */
    private volatile boolean interrupted = false;

    private final RSProperties systemLock;

    private final Runnable errorHandler;

    private ApplicationContext context;

    public SystemLockProtractor(RSProperties aSystemLock, Runnable aErrorHandler) {
        this.systemLock = aSystemLock;
        // The wrapper lets a null handler be passed and turns it into a no-op.
        this.errorHandler = createErrorHandler(aErrorHandler);
    }

    private Runnable createErrorHandler(final Runnable aErrorHandler) {
        return new Runnable() {
            @Override
            public void run() {
                if (aErrorHandler != null) {
                    aErrorHandler.run();
                }
            }
        };
    }

    public void interrupt() {
        this.interrupted = true;
    }

    public void start() {
        Thread t = new Thread(this);
        t.setName("lock-protractor@"+t.hashCode());
        t.start();
    }

    protected void setUp() throws Exception {
        log.info("system-lock-protractor started");
    }

    protected void tearDown() {
        // The context is set only through setApplicationContext. Without it, tearDown just logs.
        if (this.context != null) {
            if (this.context instanceof ConfigurableApplicationContext) {
                ((ConfigurableApplicationContext)this.context).close();
            } else {
                log.warn("application-context is not instance of ConfigurableApplicationContext -> can't stop it");
            }
        }
        log.info("system-lock-protractor stopped");
    }

    private synchronized void doProtract() throws Exception {
        // Starting from 0 makes the first pass renew at once. SystemServiceImpl then moves the
        // expiry 60 s ahead of each renewal.
        long lastProtract = 0;
        while (!this.interrupted) {
            // renew the lock every 20 seconds, well before it expires
            if ((lastProtract + 20000L) < System.currentTimeMillis()) {
                this.systemService.protractSystemLock((String)this.systemLock.get("token"));
                lastProtract = System.currentTimeMillis();
            }
            // The one-second sleep bounds how long the loop runs on after interrupt.
            Thread.sleep(1000);
        }
    }

    @Override
    public void run() {
        try {
            setUp();
            doProtract();
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            // This also runs when a renewal is refused, for example because the token no longer
            // matches or the lock was reset.
            this.errorHandler.run();
        } finally {
            tearDown();
        }
    }

    public void setSystemService(SystemService aSystemService) {
        this.systemService = aSystemService;
    }

    @Override
    public void setApplicationContext(ApplicationContext aCtx) throws BeansException {
        this.context = aCtx;
    }

}
