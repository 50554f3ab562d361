package com.welreren.oms.invoker.service.worker;

import java.util.List;
import java.util.Properties;

/**
 * register returns the instance with its technical fields filled, so callers keep using that
 * result. update takes raw Properties rather than a descriptor. getByID returns null for an
 * unknown ID instead of throwing. Failures of the registry itself surface as
 * WorkerRegistryException.
 */
public interface WorkerRegistry {
    /**
     * Регистрирует instance Worker в реестре и возвращает этот instance из реестра.
     *
     * @param aWorkerDescriptor instance для регистрирации
     *
     * @return тот же instance, но с заполнеными техническими полями
     * 
     * @throws WorkerRegistryException
     */
    public WorkerDescriptor register(WorkerDescriptor aWorkerDescriptor) throws WorkerRegistryException;

    /**
     * Обновляет Worker instance в реестре данными из aWorkerDescriptor
     *
     * @param aWorkerID ID Worker'а для обновления
     * @param aWorkerDescriptor свойства Worker'а
     * 
     * @return instance Worker'а после обновления, полученный из реестра
     *
     * @throws WorkerRegistryException
     */
    public WorkerDescriptor update(long aWorkerID, Properties aWorkerDescriptor) throws WorkerRegistryException;
    
    /**
     * Удаляет Worker instance из реестра.
     *
     * @param aWorkerID ID Worker'а для удаления
     *
     * @throws WorkerRegistryException
     */
    public void unregister(long aWorkerID) throws WorkerRegistryException;
    
    /**
     * Возвращает Worker instance из реестра по ID.
     *
     * @return ссылка на instance из реестра или null, если нет в реестре записи с таким ID
     *
     * @throws WorkerRegistryException
     */
    public WorkerDescriptor getByID(long aID) throws WorkerRegistryException;
    
    /**
     * Возвращает все instance из реестра.
     *
     * @return список ссылок на instance
     *
     * @throws WorkerRegistryException
     */
    public List<WorkerDescriptor> getAll() throws WorkerRegistryException;

    /**
     * Добавляет listener для получения событий о регистрации/обновлении/удалении Worker
     */
    public void addListener(WorkerRegistryListener aListener);

    /**
     * Удаляет listener
     */
    public void removeListener(WorkerRegistryListener aListener);

    /**
     * @return существует ли listener
     */
    public boolean hasListener(WorkerRegistryListener aListener);
}
