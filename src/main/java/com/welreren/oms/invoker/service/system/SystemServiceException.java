/*
 * Checked exception declared by SystemService.next, always built with both a message and a cause.
 */
package com.welreren.oms.invoker.service.system;

/**
 * Общая базовая ошибка
 *
 */
public class SystemServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SystemServiceException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

}
