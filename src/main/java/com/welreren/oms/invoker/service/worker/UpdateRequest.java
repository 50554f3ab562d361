/*
 * Batch of per-process status reports plus a raw property map, passed to
 * WorkerServiceRemote.updateStatus, and its toString lists every report.
 */
package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UpdateRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<ProcessUpdate> updates;
    private Map properties;

    public Set<ProcessUpdate> getUpdates() {
        return updates;
    }

    public void setUpdates(Set<ProcessUpdate> aUpdates) {
        this.updates = aUpdates;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map aProperties) {
        this.properties = aProperties;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("UpdateRequest@" + hashCode());
        sb.append(" updates: {");
        // Throws NullPointerException if updates was never set, and an empty set prints as
        // "UpdateRequest@<hash> updates: {}".
        for (Iterator<ProcessUpdate> it = updates.iterator(); it.hasNext();) {
            ProcessUpdate update = it.next();
            sb.append("pid:" + update.getProcessID() + "|status:" + update.getStatus()
                                                      + "|time:" + update.getWaitForNextUpdate());
            // Adds the separator only between entries, so two reports print as
            // "pid:1|status:RUNNING|time:0, pid:2|..." with no trailing comma.
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("}");

        return sb.toString();
    }

}
