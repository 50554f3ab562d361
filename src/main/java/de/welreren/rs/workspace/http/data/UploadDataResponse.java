/*
 * Serializable bean with an upload's id, name, size, creation date and properties; every object
 * field starts at null and size starts at 0.
 */
package de.welreren.rs.workspace.http.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * The answer to an upload: the stored item and its properties.
 */
public class UploadDataResponse implements Serializable {
    public static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private long size;
    private Date created;
    private Properties properties;

    public String getID() {
        return id;
    }

    public void setID(String aID) {
        id = aID;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long aSize) {
        size = aSize;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date aCreated) {
        created = aCreated;
    }

    /**
     * Returns the stored Properties object itself, so changes to it show in this response.
     */
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties aProperties) {
        properties = aProperties;
    }
}
