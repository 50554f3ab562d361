/*
 * Checked exception for lock service failures, with a message-only constructor and a
 * message-plus-cause constructor.
 */
package com.welreren.oms.invoker.service.lock;

public class LockServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LockServiceException(final String aMessage)
    {
        super(aMessage);
    }

    public LockServiceException(final String aMessage, final Throwable aThrowable)
    {
        super(aMessage, aThrowable);
    }
}
