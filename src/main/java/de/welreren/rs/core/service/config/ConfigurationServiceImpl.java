/*
 * Loads a default properties resource at start, then layers an optional second resource on top of
 * it, and answers upload, help-URL and finishing-option queries from the merged set. Both
 * resources load into one Properties object, so a key in the second resource replaces the same key
 * from the default. Every getter reads the properties again on each call, and getConfiguration
 * gathers their results into one RSProperties. start must run before any getter, and after stop
 * the properties are null, so a getter called then throws a NullPointerException.
 */
package de.welreren.rs.core.service.config;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.config.ConfigurationService;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.CoreUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.core.io.Resource;

public class ConfigurationServiceImpl extends RSAbstractService implements ConfigurationService {

    private static final String ALLOWED_FILE_EXTENSIONS_KEY = "rs.workspace.upload-check.allowed-file-extensions";
    private static final String ALLOWED_FILE_SIZE_KEY       = "rs.workspace.upload-check.allowed-file-size";
    private static final String HELP_URL_KEY                = "rs.server.help-url";
    private static final String FINISHING_MAPPING           = "rs.workspace.finishing-mapping";
    private static final String FINISHING_OPTIONS           = "finishing-options";

    private Resource defaultPropertiesLocation;
    private Resource propertiesLocation;
    private Properties properties;

    @Override
    public void start() {
        this.properties = new Properties();
        try (InputStream in = this.defaultPropertiesLocation.getInputStream()) {
            this.properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("cannot load properties from resource["+this.defaultPropertiesLocation.getFilename()+"]");
        }

        // The second resource is skipped when its string form still contains a "${" marker or the
        // resource does not exist, and only the defaults then apply. If the default resource
        // cannot be read, start throws before reaching this check.
        if ((this.propertiesLocation.toString().contains("${"))
            || (!this.propertiesLocation.exists()))
            return;
        try (InputStream in = this.propertiesLocation.getInputStream()) {
            // Loading into the same Properties object means keys from this resource replace
            // default values, while keys it lacks keep their defaults.
            this.properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("cannot load properties from resource["+this.propertiesLocation.getFilename()+"]");
        }
    }

    @Override
    public void stop() {
        this.properties = null;
    }

    /**
     * Splits a comma list, then lower-cases and trims each part. For example " PDF, Png ,pdf"
     * gives {"pdf", "png"}, because the set drops the duplicate. A null or empty string gives an
     * empty set.
     */
    private Set<String> getFileExtensions(String aFileExtensions) {
        Set<String> result = new HashSet<String>();
        if ((aFileExtensions == null) || (aFileExtensions.isEmpty())) {
            return result;
        }
        String[] extensions = aFileExtensions.split(",");
        for (String next: extensions) {
            result.add(next.toLowerCase().trim());
        }
        return result;
    }

    @Override
    public Set<String> getAllowedFileExtensions() {
        String allowedFileExtensions = this.properties.getProperty(ALLOWED_FILE_EXTENSIONS_KEY);
        Set<String> allowed;
        // An absent key allows everything through the "*" entry. A key that is present but empty
        // gives an empty set instead.
        if (allowedFileExtensions == null) {
            allowed = new HashSet<String>();
            allowed.add("*");
        } else {
            allowed = getFileExtensions(allowedFileExtensions);
        }
        return allowed;
    }

    @Override
    public long getAllowedFileSize() {
        String sizeString = this.properties.getProperty(ALLOWED_FILE_SIZE_KEY);
        // -1 means no size is configured. A value that is not a number makes parseLong throw a
        // NumberFormatException.
        return (sizeString == null) ? -1 : Long.parseLong(sizeString);
    }

    @Override
    public Set<String> getFinishingOptions() {
        // This is a copy of the mapping's keys, so removing the "" entry that getFinishingMapping
        // adds leaves the mapping itself unchanged.
        Set<String> result = new HashSet<String>(getFinishingMapping().keySet());
        result.remove("");
        return result;
    }

    @Override
    public Map<String, Integer> getFinishingMapping() {
        // Each parsed JSON value is treated as a Double and cut down with intValue, so 2.9 becomes
        // 2. A missing property or a value of another type fails here.
        Map<String, Double> finishingMap = (Map) CoreUtil.fromJSON(this.properties.getProperty(FINISHING_MAPPING));
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (String next: finishingMap.keySet()) {
            result.put(next, finishingMap.get(next).intValue());
        }
        // This is put after the JSON entries, so "" always maps to -1, even when the JSON has its
        // own "" key.
        result.put("", -1);
        return result;
    }

    @Override
    public RSProperties getConfiguration() {
        // The extension and size entries reuse the property keys but hold the derived values, such
        // as {"*"} or -1. The help URL is passed on raw and may be null.
        RSProperties p = new RSProperties();
        p.put(ALLOWED_FILE_EXTENSIONS_KEY,  this.getAllowedFileExtensions());
        p.put(ALLOWED_FILE_SIZE_KEY,        this.getAllowedFileSize());
        p.put(HELP_URL_KEY,                 this.properties.getProperty(HELP_URL_KEY));
        p.put(FINISHING_OPTIONS,            this.getFinishingOptions());
        return p;
    }

    public void setDefaultPropertiesLocation(Resource aDefaultPropertiesLocation) {
        this.defaultPropertiesLocation = aDefaultPropertiesLocation;
    }

    public void setPropertiesLocation(Resource aPropertiesLocation) {
        this.propertiesLocation = aPropertiesLocation;
    }

}
