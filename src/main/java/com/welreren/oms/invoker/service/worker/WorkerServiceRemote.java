package com.welreren.oms.invoker.service.worker;

import org.springframework.security.access.annotation.Secured;

public interface WorkerServiceRemote {

    /**
     * Получает новую работу (Процесс) и выставляет начальные настройки для
     * приёмника.
     * 
     * @param aWorkRequest
     *            запрос на новую работу.
     * @return WorkResponse описание связи процесс-консумер и рабочие установки
     *         приёмника.
     * @throws WorkerServiceException
     */
    @Secured("ROLE_ROOT")
    public WorkResponse getWork(WorkRequest aWorkRequest) throws WorkerServiceException;

    /**
     * Обновляет статус процессов
     * 
     * @param aUpdateRequest
     *            внутренние свойства процессов
     * @return UpdateResponse действие для каждого процесса согласно переданного
     *         статуса.
     * @throws WorkerServiceException
     */
    @Secured("ROLE_ROOT")
    public UpdateResponse updateStatus(UpdateRequest aUpdateRequest) throws WorkerServiceException;

}
