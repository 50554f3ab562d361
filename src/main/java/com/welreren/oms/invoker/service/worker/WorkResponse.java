/*
 * Reply to getWork holding a set of correlation-to-process entries, a sleep value and a shutdown
 * flag that starts as false.
 */
package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;
import java.util.Set;

/**
 * Ответ Invoker на запрос о новой работе<br>
 * 1. набор процессов для приёмника 
 */
public class WorkResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setEntries is called, since nothing here creates an empty set lazily.
     */
    private Set<WorkResponseEntry> entries;

    private long sleep;
    
    private boolean shouldShutdown = false;
    
    public Set<WorkResponseEntry> getEntries() {
        return entries;
    }

    public void setEntries(Set<WorkResponseEntry> aEntries) {
        this.entries = aEntries;
    }

    public long getSleep() {
        return sleep;
    }

    public void setSleep(long aSleep) {
        this.sleep = aSleep;
    }

    public boolean getShouldShutdown() {
        return shouldShutdown;
    }

    public void setShouldShutdown(boolean aShouldShutdown) {
        this.shouldShutdown = aShouldShutdown;
    }
    
}
