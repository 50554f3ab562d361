/*
 * One entry in a WorkRequest's capability set, holding a correlation ID, the number of such
 * processes the worker can take, and Properties used to select a suitable process.
 */
package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;
import java.util.Properties;

public class WorkerCapability implements Serializable {
    private static final long serialVersionUID = 1L;

    // ID отношения
    private int correllationID;

    // сколько таких процессов можно выполнить
    private int available;

    // свойства для выборки подходящего процесса
    private Properties properties;

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int aAvailable) {
        this.available = aAvailable;
    }

    public int getCorrellationID() {
        return correllationID;
    }

    public void setCorrellationID(int aCorrellationID) {
        this.correllationID = aCorrellationID;
    }

    /**
     * Returns null until setProperties is called, because no empty Properties is created here,
     * unlike in WorkerDescriptor.
     */
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties aProperties) {
        this.properties = aProperties;
    }
}
