/*
 * Registers this process as a worker with a WorkerRegistry and, on each run(), sends the registry
 * host metrics (RAM, CPU load, CPU info, OS name) plus the worker's active consumers. The metrics
 * come from JavaSysMon when it loads, otherwise from a reflection-based reader of the platform
 * OperatingSystemMXBean, and are otherwise left out. allocate and release manage the single
 * registered descriptor under the instance lock. start() prepares the monitors and re-registers a
 * descriptor allocated earlier; stop() unregisters. An update that still fails after its retries
 * unregisters the worker, and run() then does nothing until allocate is called again. getIP reads
 * an address from the XML answer of a configured URL.
 */
package com.welreren.oms.invoker.service.process.client;

import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.sun.management.OperatingSystemMXBean;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WorkerMonitorService {

    private static Log log = LogFactory.getLog("eoms.invoker.worker-monitor-service");

    /**
     * US locale, grouping, two decimals. Example: 2400000000 Hz / 1e9 = 2.4, formatted as "2.40".
     */
    private DecimalFormat df;
    private WorkerRegistry workerRegistry;
    private String ipURL;
    /**
     * Currently registered descriptor, or null when none is registered. Guarded by this instance.
     */
    private WorkerDescriptor workerDescriptor;
    private JavaSysMon monitor;
    /**
     * Only created when JavaSysMon fails to load, so at most one of monitor and fallbackMonitor is
     * set after start().
     */
    private FallbackMonitor fallbackMonitor;
    /**
     * The previous CPU sample. The load is computed between this sample and the next one.
     */
    private CpuTimes cpuTimes;
    /**
     * Extra attempts after the first. Example: 2 means up to 3 calls to the registry.
     */
    private int retries;
    /**
     * Milliseconds to sleep between update attempts.
     */
    private int retryTimeout;

    public void setWorkerRegistry(WorkerRegistry aWorkerRegistry) {
        this.workerRegistry = aWorkerRegistry;
    }
    public void setIpURL(String aIpURL) {
        this.ipURL = aIpURL;
    }
    public void setUpdateRetryTimeout(int aUpdateRetryTimeout) {
        this.retryTimeout = aUpdateRetryTimeout;
    }
    public void setUpdateRetries(int aRetries) {
        this.retries = aRetries;
    }

    public void start() throws Exception {
        df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.applyPattern("#,###,###,##0.00");
        try {
            // JavaSysMon may fail with an Error rather than an Exception, hence the catch of
            // Throwable.
            monitor = new JavaSysMon();
        }
        catch (Throwable t) {
            monitor = null;
            log.warn("can not load system-monitor: " + t.getMessage());
        }
        if (monitor == null) {
            log.warn("trying to create fallback monitor");
            try {
                fallbackMonitor = new FallbackMonitor();
            }
            catch (Throwable t) {
                fallbackMonitor = null;
                log.warn("can not create fallback system-monitor -> working without CPU and RAM data: " + t.getMessage());
            }
        }

        // A descriptor allocated before start() is registered again and replaced by the descriptor
        // the registry returns.
        synchronized(this) {
            // re-register an already known worker descriptor
            if (workerDescriptor != null) {
                workerDescriptor = workerRegistry.register(workerDescriptor);
                log.info("registered worker[" + workerDescriptor.getID() + "]");
            }
        }
        log.info("started");
    }
    public void stop() {
        // note: release() method does not release monitor
        release();
        // Only the JavaSysMon monitor is cleared. A fallback monitor, if one exists, keeps
        // supplying data to collectUpdates.
        monitor = null;
        log.info("stopped");
    }

    public synchronized Long getWorkerID() {
        // A missing descriptor or an ID of 0 or less gives null. Example: ID 0 returns null, ID 7
        // returns 7.
        long id = workerDescriptor == null ? -1 : workerDescriptor.getID();
        return id > 0 ? id : null;
    }


    public synchronized WorkerDescriptor allocate(WorkerDescriptor aWorker) throws Exception {
        // With a descriptor already held, release() sets it to null, so the recursive call takes
        // this branch; the recursion is at most one level deep, even when unregistering fails.
        if (workerDescriptor == null) {
            workerDescriptor = workerRegistry.register(aWorker);
            log.info("registered worker[" + workerDescriptor.getID() + "]");
            return workerDescriptor;
        }
        else {
            release();
            return allocate(aWorker);
        }
    }
    public synchronized void release() {
        // A failed unregister is only logged, and the local descriptor is dropped anyway.
        if (workerDescriptor != null) {
            try {
                workerRegistry.unregister(workerDescriptor.getID());
                log.info("unregistered worker[" + workerDescriptor.getID() + "]");
            }
            catch (Throwable _e) {
                log.warn("can not unregister worker[" + workerDescriptor.getID() + "] " + _e.getMessage());
            }
            workerDescriptor = null;
        }
    }
    public synchronized String getWorkerUniqueName() {
        // Example: name "w" with ID 7 gives "w-7".
        return workerDescriptor != null ? workerDescriptor.getName() + "-" + workerDescriptor.getID() : "UNKNOWN";
    }
    /**
     * Lets run() take the descriptor under the lock, then do the slow network update without
     * holding it.
     */
    private synchronized WorkerDescriptor getWorkerDescriptor() {
        return workerDescriptor;
    }

    public String getIP() {
        InputStream in = null;
        try {
            URL url = new URL(ipURL);
            URLConnection conn = url.openConnection();
            conn.connect();
            in = conn.getInputStream();
            SAXReader reader = new SAXReader();
            // do not resolve external entities of the server answer
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(in);
            // Matches ip elements at any depth. Zero or several matches count as an irregular
            // answer.
            List<Element> list = (List<Element>) doc.selectNodes("//ip");
            if (list.size() != 1) throw new Exception("irregular server answer");
            Element el = (Element) list.get(0);
            return el.getTextTrim();
        }
        catch (Exception _e) {
            // Any connection, parse or format failure ends with null.
            log.warn("cannot get ip", _e);
        }
        finally {
            // Failures while closing are ignored.
            if (in != null) try { in.close(); } catch (Throwable _e) { }
        }
        return null;
    }



    // collect system performance data and the active consumers of the given worker
    public Properties collectUpdates(WorkerDescriptor aWorker)
    {
        // Keys with no data are left out instead of holding placeholder values.
        Properties p = new Properties();
        try {
            if (monitor != null) {
                MemoryStats s = monitor.physical();
                if (s != null) {
                    p.setProperty("ram.total", String.valueOf(s.getTotalBytes()));
                    p.setProperty("ram.free", String.valueOf(s.getFreeBytes()));
                }
                CpuTimes current = monitor.cpuTimes();
                if (current != null) {
                    // The first call only stores a sample. The load appears from the second call
                    // on, measured over the interval between the two calls.
                    if (cpuTimes != null) {
                        float cpu = current.getCpuUsage(cpuTimes);
                        p.setProperty("cpu.load", df.format(cpu));
                    }
                    cpuTimes = current;
                }

                // Hz divided by 1e9 gives GHz. Example: 4 CPUs at 2400000000 Hz gives "4 x 2.40
                // GHz".
                p.setProperty("cpu.info", monitor.numCpus() + " x " + df.format(monitor.cpuFrequencyInHz()/1000000000f) + " GHz");
                if (monitor.osName() != null) {
                    p.setProperty("os.name", monitor.osName());
                }
            } else if (fallbackMonitor != null) {
                long totalBytes = fallbackMonitor.getTotalMemory();
                if (totalBytes >= 0) {
                    p.setProperty("ram.total", String.valueOf(totalBytes));
                }
                long freeBytes = fallbackMonitor.getFreeMemory();
                if (freeBytes >= 0) {
                    p.setProperty("ram.free", String.valueOf(freeBytes));
                }

                double cpuLoad = fallbackMonitor.getCpuLoad();
                if (cpuLoad >= 0) {
                    p.setProperty("cpu.load", df.format(cpuLoad));
                }

                int cpus = fallbackMonitor.getNumCPUs();
                if (cpus > 0) {
                    p.setProperty("cpu.info", cpus + " CPU");
                }

                String osName = fallbackMonitor.getOSName();
                if (osName != null) {
                    p.setProperty("os.name", osName);
                }
            }
        }
        catch (Exception _e) {
            // Properties already set stay in the result, and the consumer count below is still
            // collected.
            log.warn("can not collect system data: " + _e.getMessage());
        }
        try {
            // Properties is a Hashtable, so a null consumer value throws, which is logged here and
            // leaves the key unset.
            p.setProperty("worker.consumer.active", aWorker.getActiveConsumers());
        }
        catch (Exception _e) {
            log.warn("can not collect active consumers: " + _e.getMessage());
        }
        return p;
    }

    private boolean isFatalError(Throwable aError) {
        // An error is treated as fatal only when its message contains this text. A null error or
        // null message is not fatal.
        String msg = aError != null ? aError.getMessage() : "";
        return msg != null && msg.indexOf("no such worker descriptor registered") != -1;

    }
    public void pushUpdates(WorkerDescriptor aWorker, Properties aProperties) throws Throwable {
        // i runs from 0 to retries, giving retries + 1 attempts. Example: retries=2 and
        // retryTimeout=1000 mean two sleeps of 1000 ms before the third failure is rethrown. A
        // negative retries value makes no call and returns normally.
        for (int i = 0; i <= retries; i++) {
            try {
                workerRegistry.update(aWorker.getID(), aProperties);
                return;
            }
            catch (Throwable t) {
                if (isFatalError(t)) {
                    log.warn("updating worker trial number[" + (i + 1) + "] of attempts[" + (retries + 1) + "] failed with fatal-error : " + t.getMessage() + " -> giving up");
                    // Rethrown at once without a sleep, since repeating cannot succeed while the
                    // worker is unknown to the registry.
                    throw t;
                }
                else if (i < retries) {
                    log.warn("updating worker trial number[" + (i + 1) + "] of attempts[" + (retries + 1) + "] failed : " + t.getMessage() + " -> will try again in " + retryTimeout + "ms");
                    // An interrupt during this sleep throws InterruptedException out of the
                    // method, ending the retries.
                    Thread.sleep(retryTimeout);
                }
                else {
                    log.warn("updating worker trial number[" + (i + 1) + "] of attempts[" + (retries + 1) + "] failed : " + t.getMessage() + " -> giving up");
                    throw t;
                }
            }
        }
    }
    public void run() { 
        try {
            WorkerDescriptor d = getWorkerDescriptor();
            // Without a registered descriptor, nothing is collected or sent.
            if (d != null) pushUpdates(d, collectUpdates(d));
        } catch (Throwable t) {
            log.warn("can not update worker (will try to unregister it later): " + t.getMessage());
            // After this, getWorkerID returns null and run() does nothing until allocate registers
            // the worker again.
            release();
        }
    }



    //
    // fallback monitor reading the OperatingSystemMXBean via reflection
    //
    private static class FallbackMonitor {
        /**
         * The platform bean cast to the com.sun extension. The constructor fails with
         * ClassCastException if the bean is not of that type, and start() catches this.
         */
        private OperatingSystemMXBean osBean;
        private Method getFreeMemory;
        private Method getTotalMemory;
        private Method getCpuLoad;
        private Method getOSName;
        private Method getAvailableProcessors;

        /**
         * Looks up each getter by name on the extension interface, loaded through the context
         * class loader. Getters that are missing stay null. Creation fails only when free memory,
         * total memory and CPU load are all unavailable; OS name and processor count do not count
         * toward that.
         */
        public FallbackMonitor() throws Exception {
            osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            Class<?> beanClass = Thread.currentThread().getContextClassLoader().loadClass("com.sun.management.OperatingSystemMXBean");
            getFreeMemory = getMethodWithName(beanClass, "getFreePhysicalMemorySize");
            getTotalMemory = getMethodWithName(beanClass, "getTotalPhysicalMemorySize");
            getCpuLoad = getMethodWithName(beanClass, "getProcessCpuLoad");
            getOSName = getMethodWithName(beanClass, "getName");
            getAvailableProcessors = getMethodWithName(beanClass, "getAvailableProcessors");
            if (getFreeMemory == null && getTotalMemory == null && getCpuLoad == null) {
                throw new Exception("OperatingSystemMXBean has no useful methods -> fallback monitor creation failed");
            }
        }
        /**
         * getMethod finds only public methods. Any lookup failure gives null.
         */
        private Method getMethodWithName(Class<?> beanClass, String aMethodName) {
            try {
                return beanClass.getMethod(aMethodName);
            } catch (Throwable t) {
                return null;
            }
        }
        public long getTotalMemory() {
            // -1 means unavailable or failed, which collectUpdates tests with >= 0.
            long result = -1;
            if (getTotalMemory != null) {
                try {
                    result = (Long)getTotalMemory.invoke(osBean);
                } catch (Throwable t) {
                }
            }
            return result;
        }
        public long getFreeMemory() {
            long result = -1;
            if (getFreeMemory != null) {
                try {
                    result = (Long)getFreeMemory.invoke(osBean);
                } catch (Throwable t) {
                }
            }
            return result;
        }

        public double getCpuLoad() {
            // getProcessCpuLoad reports the JVM process's load, not the whole system's. -1 is the
            // marker for no value.
            double result = -1;
            if (getCpuLoad != null) {
                try {
                    result = (Double)getCpuLoad.invoke(osBean);
                } catch (Throwable t) {
                }
            }
            return result;
        }
        public String getOSName() {
            // null when the name cannot be read.
            String result = null;
            if (getOSName != null) {
                try {
                    return (String)getOSName.invoke(osBean);
                } catch (Throwable t) {
                }
            }
            return result;
        }
        public int getNumCPUs() {
            // -1 when unavailable. collectUpdates only uses values above zero.
            int result = -1;
            if (getAvailableProcessors != null) {
                try {
                    return (Integer)getAvailableProcessors.invoke(osBean);
                } catch (Throwable t) {
                }
            }
            return result;
        }
    }
}
