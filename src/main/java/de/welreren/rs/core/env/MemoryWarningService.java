package de.welreren.rs.core.env;

import de.welreren.rs.core.service.RSAbstractService;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * memory-warning-service observes current memory-usage and gives warnings or
 * closes the application-context if the current memory-usage has reached a
 * defined level.<br>
 * <p/>
 * to observe the current memory-usage the usage-threshold of a heap memory-pool
 * is set and the threshold-exceeded notifications of the MemoryMXBean are
 * handled<br>
 * <p/>
 * the percentage of memory-usage is recorded to the logger <code>
 * de.welreren.rs.core.env.memory-monitor</code> at info level.
 */
public class MemoryWarningService extends RSAbstractService implements
    ApplicationContextAware {

    /** spring context for stopping it at critical error */
    private ApplicationContext context;

    /** old gen. pool of memory to check */
    private MemoryPoolMXBean pool;

    /** defines the memory usage level for be printed as warning */
    private double warningLevel = 0.75;

    /** defines the memory usage level for shutting down the application */
    private double criticalLevel = 0.90;

    /** logger for monitor-output */
    private Log writer;

    /** date format */
    private SimpleDateFormat dateFormat;

    /** format for decimal memory usage output */
    private DecimalFormat decimalFormat;

    private String name = "de.welreren.rs.core.env.memory-monitor";

    /** listener registered on the MemoryMXBean while the service is started */
    private NotificationListener listener;

    @Override
    public void start() throws Exception {

        this.writer = LogFactory.getLog(this.name);

        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.decimalFormat = new DecimalFormat("#,##0.00");

        // sets the pool's usage threshold before the listener is registered. Without a threshold
        // the JVM sends no notification.
        getMemoryPool();

        final MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();

        final NotificationEmitter emitter = (NotificationEmitter) mbean;

        // the MemoryMXBean emits threshold notifications for every pool that has a threshold set,
        // so the listener reacts to any exceeded usage threshold.
        this.listener = new NotificationListener() {

            @Override
            public void handleNotification(Notification aNotification, Object aObject) {
                // the bean also emits collection-threshold notifications, and only usage-threshold
                // ones trigger a check.
                if (aNotification.getType().equals(
                    MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                    run();
                }
            }
        };
        emitter.addNotificationListener(this.listener, null, null);
        this.log.info("started");
    }

    @Override
    public void stop() {
        if (this.listener != null) {
            try {
                ((NotificationEmitter) ManagementFactory.getMemoryMXBean())
                    .removeNotificationListener(this.listener);
            } catch (final ListenerNotFoundException e) {
                this.log.warn("memory listener was not registered", e);
            }
            this.listener = null;
        }
        this.log.info("stopped");
    }

    @Override
    public void setApplicationContext(ApplicationContext aContext) throws BeansException {
        this.context = aContext;
    }

    /**
     * the threshold is applied only on the first call, using the warningLevel at that moment; the
     * first warning in run() raises it to the criticalLevel, as the JVM notifies once per crossing.
     */
    private MemoryPoolMXBean getMemoryPool() {
        if (this.pool == null) {
            this.pool =
                applyPercentageUsageThreshold(findTenuredGenPool(), this.warningLevel);
        }
        return this.pool;
    }

    private String getApplicationContextType() {
        if (this.context != null) {
            return this.context.getClass().getSimpleName();
        }

        return "null";
    }

    /**
     * re-reads the pool usage, because the usage can have moved since the notification was sent.
     * The value is logged as a fraction, e.g. 950 of 1,000 MB gives 0.95.
     */
    public void run() {
        try {

            final MemoryPoolMXBean p = getMemoryPool();
            final Date date = new Date();

            final long max = p.getUsage().getMax();
            final long used = p.getUsage().getUsed();

            final double usedPercentage = (double) used / (double) max;

            this.writer.info(this.dateFormat.format(date) + ";"
                + this.decimalFormat.format(usedPercentage));

            // critical is checked before warning, so only one message is logged per check.
            if (usedPercentage > this.criticalLevel) {
                this.log.error("LOW MEMORY: "
                    + this.decimalFormat.format(usedPercentage)
                    + "% used -> stopping the application-context");

                // only a ConfigurableApplicationContext can be closed. A null or read-only context
                // is just logged.
                if (this.context instanceof ConfigurableApplicationContext) {
                    ((ConfigurableApplicationContext) this.context).close();

                } else {
                    this.log
                        .error("can't stop application-context of this type: "
                            + getApplicationContextType());
                }

            } else {
                if (usedPercentage > this.warningLevel) {
                    this.log.warn("LOW MEMORY: "
                        + this.decimalFormat.format(usedPercentage) + "% used");
                    applyPercentageUsageThreshold(p, this.criticalLevel);
                }
            }

        } catch (final Exception e) {
            this.log.error("can't check memory usage", e);
        }
    }

    private MemoryPoolMXBean applyPercentageUsageThreshold(MemoryPoolMXBean aPool,
        double aUsageThreshold) {

        final long maxMemory = aPool.getUsage().getMax();

        // e.g. a max of 1,000,000,000 bytes with level 0.90 gives a threshold of 900,000,000
        // bytes.
        final long triggerThreshold = (long) (maxMemory * aUsageThreshold);
        aPool.setUsageThreshold(triggerThreshold);

        return aPool;
    }

    /**
     * sets percentage for memory-warning between <code>(0.0 - 1.0]</code>
     *
     * @param aPercentage
     */
    public void setWarningLevel(double aPercentage) {
        // the upper bound 1.0 is allowed and zero is rejected. This matches the (0.0 - 1.0] range
        // in the doc.
        if ((aPercentage <= 0.0) || (aPercentage > 1.0)) {
            throw new IllegalArgumentException("percentage[" + aPercentage
                + "] not in range [0.0 - 1.0]");
        }

        this.warningLevel = aPercentage;
    }

    /**
     * sets percentage for memory-limit-excess between <code>(0.0 - 1.0]</code>
     *
     * @param aPercentage
     */
    public void setCriticalLevel(double aPercentage) {
        if ((aPercentage <= 0.0) || (aPercentage > 1.0)) {
            throw new IllegalArgumentException("percentage[" + aPercentage
                + "] not in range [0.0 - 1.0]");
        }

        this.criticalLevel = aPercentage;
    }

    private MemoryPoolMXBean findTenuredGenPool() {

        // the first heap pool that supports usage thresholds is taken. The search stops there.
        for (final MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // first heap pool that supports usage thresholds
            if ((pool.getType() == MemoryType.HEAP) && pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        // fails start() when no heap pool supports usage thresholds.
        throw new AssertionError("Could not find tenured space");
    }
}
