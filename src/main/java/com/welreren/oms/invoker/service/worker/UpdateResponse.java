package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;
import java.util.Map;

/**
 * Reply to WorkerServiceRemote.updateStatus.
 */
public class UpdateResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    // результирующие действия со стороны сервиса
    private Map<Long, RuntimeProcessAction> actions;

    // действие по умолчанию для всех процессов, с которыми Worker'у
    // не удалось связаться, например, в следствие разрыва сетевого соединения
    private RuntimeProcessAction defaultAction;

    /**
     * Both fields start null and nothing here fills them, so readers must handle a null map or a
     * null default.
     */
    public Map<Long, RuntimeProcessAction> getActions() {
        return actions;
    }

    public void setActions(Map<Long, RuntimeProcessAction> aActions) {
        this.actions = aActions;
    }

    public RuntimeProcessAction getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(RuntimeProcessAction aDefaultAction) {
        this.defaultAction = aDefaultAction;
    }
}
