/*
 * Lifecycle state of a process with a fixed integer code per constant, where getStatus returns the
 * code and valueOf(int) turns it back into the constant.
 */
package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;

public enum RuntimeProcessStatus implements Serializable {

    /** процесс ещё не запускался */
    NOT_STARTED(10),

    /** процесс в состоянии выполнения */
    RUNNING(20),
    
    /** процесс завершён */
    TERMINATED(30),
    
    /** процесс ожидает результата долгой операции */
    IDLE(40);
    
    private static final long serialVersionUID = 1L;
    
    private int status;

    private RuntimeProcessStatus(int aStatus) {
        this.status = aStatus;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Codes 10, 20, 30 and 40 map to the four constants, and anything else, such as 0 or 50,
     * throws a RuntimeException.
     */
    public static RuntimeProcessStatus valueOf(int aInteger) {
        switch (aInteger) {
        case 10: return NOT_STARTED;
        case 20: return RUNNING;
        case 30: return TERMINATED;
        case 40: return IDLE;
        default: throw new RuntimeException("unknown status: " + aInteger);
        }
    }
}
