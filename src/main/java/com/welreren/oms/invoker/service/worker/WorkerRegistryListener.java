package com.welreren.oms.invoker.service.worker;

/**
 * Listener для получения событий реестра Workers
 */
public interface WorkerRegistryListener {
    /**
     * Вызывается при регистрации нового Worker'а
     *
     * @param aWorkerDescriptor добавленный Worker
     */
    public void workerRegistered(WorkerDescriptor aWorkerDescriptor);

    /**
     * Вызывается при обновлении Worker'а
     *
     * @param aWorkerDescriptor обновленный Worker
     */
    public void workerUpdated(WorkerDescriptor aWorkerDescriptor);

    /**
     * Вызывается при удалении Worker'а
     *
     * @param aWorkerDescriptor удаленный Worker
     */
    public void workerUnregistered(WorkerDescriptor aWorkerDescriptor);
}
