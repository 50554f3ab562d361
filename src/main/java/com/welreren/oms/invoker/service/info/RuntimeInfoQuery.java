/*
 * Builds a sorted map of runtime facts on top of entries supplied by the caller: a fixed set of
 * JVM system properties, a fixed set of environment variables, heap and processor figures and,
 * where the platform exposes them, physical memory sizes. The map can also be written to a
 * commons-logging or log4j logger. withExtraProperties merges a PropertiesProvider's map into a
 * new instance and leaves the receiver unchanged. VersionPropertiesLoader is one provider; it
 * reads a version string from a classpath properties file. query() reads live values on every
 * call, so the memory entries differ between calls.
 */
package com.welreren.oms.invoker.service.info;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.log4j.Logger;

public class RuntimeInfoQuery
{
    /**
     * Only these system property keys are copied into the result; every other property is ignored.
     */
    private static final List<String> PROPERTIES_TO_REPORT = Arrays.asList("java.version", "java.vendor", "java.vm.name", "os.name", "os.arch", "os.version");
    /**
     * Each variable is read separately, and any that is unset in the process is left out rather
     * than reported as null.
     */
    private static final List<String> ENV_VARS_TO_REPORT = Arrays.asList("PROCESSOR_IDENTIFIER", "PROCESSOR_ARCHITECTURE", "PROCESSOR_ARCHITEW6432", "NUMBER_OF_PROCESSORS");

    /**
     * Baseline entries given at construction; the TreeMap keeps keys sorted, so the logged output
     * comes out in key order.
     */
    private Map<String, String> properties = new TreeMap<String, String>();

    public RuntimeInfoQuery()
    {
    }

    public RuntimeInfoQuery(final Map<String, String> aProperties)
    {
        this();
        // Copies the entries, so later changes to aProperties do not reach this query.
        properties.putAll(aProperties);
    }

    /**
     * Provider entries are put second, so they win over existing ones on a duplicate key.
     */
    public RuntimeInfoQuery withExtraProperties(final PropertiesProvider aProvider)
    {
        Map<String, String> props = new TreeMap<String, String>();

        props.putAll(properties);
        props.putAll(aProvider.getProperties());

        return new RuntimeInfoQuery(props);
    }

    /**
     * Writes one info line per entry as "key: value", in sorted key order.
     */
    public void query(final Log aLog)
    {
        Map<String, String> props = query();

        for (Map.Entry<String, String> e : props.entrySet())
            aLog.info(e.getKey() + ": " + e.getValue());
    }

    public void query(final Logger aLog)
    {
        Map<String, String> props = query();

        for (Map.Entry<String, String> e : props.entrySet())
            aLog.info(e.getKey() + ": " + e.getValue());
    }

    /**
     * Later puts overwrite earlier ones, so a stored entry whose key matches a reported system
     * property, environment variable or runtime key is replaced by the live value.
     */
    public Map<String, String> query()
    {
        Map<String, String> result = new TreeMap<String, String>();

        result.putAll(properties);

        Properties p = System.getProperties();

        for (Object key : p.keySet())
        {
            String k = key.toString();
            if (PROPERTIES_TO_REPORT.contains(k))
                result.put(k, p.get(key).toString());
        }

        for (String key : ENV_VARS_TO_REPORT)
        {
            String value = System.getenv(key);

            if (value != null) result.put(key, value);
        }

        Runtime runtime = Runtime.getRuntime();

        // Heap figures come from the running JVM and change between calls; each one is passed
        // through formatMemory.
        result.put("runtime.memory.free", formatMemory(runtime.freeMemory()));
        result.put("runtime.memory.total", formatMemory(runtime.totalMemory()));
        result.put("runtime.memory.max", formatMemory(runtime.maxMemory()));

        result.put("processors.count", String.valueOf(runtime.availableProcessors()));

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

        // Physical memory sizes are only exposed by the vendor-specific bean, so look them up reflectively
        try
        {
            Class<?> beanClass = Thread.currentThread().getContextClassLoader().loadClass("com.sun.management.OperatingSystemMXBean");
            Method method = getMethodWithName(beanClass, "getTotalPhysicalMemorySize");
            // invoke only succeeds when the bean implements the loaded class; otherwise the
            // exception goes to the empty catch and the key is omitted, while entries added before
            // the failure stay in the result.
            if (method != null) result.put("physical.memory.total", formatMemory(((Long) method.invoke(osBean)).longValue()));
            method = getMethodWithName(beanClass, "getFreePhysicalMemorySize");
            if (method != null) result.put("physical.memory.free", formatMemory(((Long) method.invoke(osBean)).longValue()));
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Returns null instead of throwing when the class has no public no-argument method of that
     * name, and the caller then skips that entry.
     */
    private Method getMethodWithName(final Class<?> beanClass, final String aMethodName)
    {
        try
        {
            return beanClass.getMethod(aMethodName);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Non-positive sizes give "0". digitGroups is the floor of log base 1024 of the size; for
     * example 1536 gives a ratio of about 1.06, so group 1, and 1536/1024 = 1.5, which yields "1.5
     * kB (1536)". Even Long.MAX_VALUE only reaches group 6, the last unit.
     */
    private static String formatMemory(final long aSize)
    {
        if (aSize <= 0)
            return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB", "PB", "EB" };
        int digitGroups = (int) (Math.log10(aSize) / Math.log10(1024));

        // The pattern keeps at most one decimal place and uses the default locale's grouping and
        // decimal separators.
        StringBuilder sb = new StringBuilder(new DecimalFormat("#,##0.#").format(aSize / Math.pow(1024, digitGroups)));
        sb.append(" ").append(units[digitGroups]).append(" (").append(String.valueOf(aSize)).append(")");

        return sb.toString();
    }

    public static interface PropertiesProvider
    {
        Map<String,String> getProperties();
    }

    /**
     * Supplies one entry whose value is release.name and build.number joined by a dot, each
     * replaced by "unknown" when the file lacks it.
     */
    public static class VersionPropertiesLoader implements PropertiesProvider
    {
        private String versionPropertyName;
        private String pathToBuildProperties;

        public VersionPropertiesLoader(final String aVersionPropertyName, final String aPathToBuildProperties)
        {
            versionPropertyName = aVersionPropertyName;
            pathToBuildProperties = aPathToBuildProperties;
        }

        public Map<String, String> getProperties()
        {
            Properties p = new Properties();

            Map<String, String> result = new TreeMap<String, String>();

            try
            {
                // Resolved through this class's loader. A missing resource yields null, which
                // makes load throw, and the catch below then returns an empty map, so a merge adds
                // nothing.
                InputStream in = getClass().getClassLoader().getResourceAsStream(pathToBuildProperties);
                try
                {
                    p.load(in);
                }
                finally
                {
                    // Closing in finally releases the stream even when load fails.
                    if (in != null) in.close();
                }

                result.put(versionPropertyName,
                           p.getProperty("release.name", "unknown") +
                           "." +
                           p.getProperty("build.number", "unknown"));
            }
            catch (Exception e)
            {
            }

            return result;
        }
    }
}
