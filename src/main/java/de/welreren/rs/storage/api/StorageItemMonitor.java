package de.welreren.rs.storage.api;

import de.welreren.rs.core.api.RSEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Who uses a storage item: the garbage collector keeps an item while a monitor names an owner.
 */
public class StorageItemMonitor extends RSEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    private Set<StorageItemLink> links;

    public Set<StorageItemLink> getLinks() {
        if (links == null) {
            links = new LinkedHashSet<StorageItemLink>();
        }
        return links;
    }

    public void setLinks(Set<StorageItemLink> aLinks) {
        links = aLinks;
    }

    /**
     * Records that the owner used the item now.
     */
    public void add(String aOwner) {
        Iterator<StorageItemLink> it = getLinks().iterator();
        while (it.hasNext()) {
            String owner = it.next().getOwner();
            if (aOwner == null ? owner == null : aOwner.equals(owner)) {
                it.remove();
            }
        }
        getLinks().add(new StorageItemLink(aOwner, new Date()));
    }

    @Override
    public String toString() {
        return "StorageItemMonitor[" + getID() + "] " + getLinks();
    }

    /**
     * An owner of a storage item and when it last used the item.
     */
    public static class StorageItemLink implements Serializable {
        public static final long serialVersionUID = 1L;

        private final String owner;
        private final Date time;

        public StorageItemLink(String aOwner, Date aTime) {
            owner = aOwner;
            time = aTime;
        }

        public String getOwner() {
            return owner;
        }

        public Date getTime() {
            return time;
        }

        @Override
        public String toString() {
            return owner + "@" + time;
        }
    }
}
