package com.welreren.oms.invoker.service.system;

/**
 * Holds a counter and a processing-hold flag. Listeners added here receive processingHoldUpdated
 * calls.
 */
public interface SystemService {
    /**
     * Возвращает следующее значение индексного счётчика
     *
     * @return следующее значение из соответствующей 'sequence'
     */
    public long next() throws SystemServiceException;
    
    public boolean isProcessingOnHold();

    public void setProcessingOnHold(boolean aProcessingOnHold);

    public void addListener(Listener aListener);

    public void removeListener(Listener aListener);

    public interface Listener {
        public void processingHoldUpdated(boolean aProcessingHold);
    }
}
