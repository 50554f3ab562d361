/*
 * Action for a process, each constant tied to a fixed integer code that getStatus returns and
 * valueOf(int) maps back to the constant.
 */
package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;

public enum RuntimeProcessAction implements Serializable {

    /** Продолжить выполнение */
    CONTINUE(10),

    /** Прервать выполнение */
    ABORT(20),
    
    /** Приостановить выполнение */
    PAUSE(30);
    
    private static final long serialVersionUID = 1L;
    
    private int action;

    private RuntimeProcessAction(int aAction) {
        this.action = aAction;
    }

    public int getStatus() {
        return action;
    }

    /**
     * Overloads the built-in valueOf(String) with a lookup by code, and any code other than 10, 20
     * or 30 throws a RuntimeException.
     */
    public static RuntimeProcessAction valueOf(int aInteger) {
        switch (aInteger) {
        case 10: return CONTINUE;
        case 20: return ABORT;
        case 30: return PAUSE;
        default: throw new RuntimeException("unknown action: " + aInteger);
        }
    }
}
