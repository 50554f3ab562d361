/*
 * A serializable value bean that a server fills with its name, version, database and settings. It
 * has plain getters and setters, except that the properties are created on first read.
 */
package de.welreren.rs.server.api;

import java.io.Serializable;
import java.util.Properties;

/**
 * What a server tells about itself: name, version, database and settings.
 */
public class ServerDescriptor implements Serializable {
    public static final long serialVersionUID = 1L;

    private String name;
    private String version;
    private String database;
    private Properties properties;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String aVersion) {
        version = aVersion;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String aDatabase) {
        database = aDatabase;
    }

    /**
     * Never returns null: a missing Properties object is created and kept, so callers can put
     * settings into it directly. After setProperties(null), the next read starts a fresh one.
     */
    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    public void setProperties(Properties aProperties) {
        properties = aProperties;
    }
}
