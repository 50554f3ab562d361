package com.welreren.oms.invoker.service.resource;

/**
 * Интерфейс для сохранения результатов работы системы.
 */
public interface ResourceProducerService {

  /**
   * Registries call start and stop on each of their per-system services.
   */
  void start() throws Exception;
  void stop();
  ResourceProducer createProducer(ResourceProducerHints aHints);

  /**
   * Данный метод используется для решения следующей задачи:
   *   1. Выборка существующих систем-связи;
   *   2. Проверка их на соответствие системам-связи, которые прописаны в конфиге;
   * 
   * Работает в связке с AbstractResourceServiceRegistry.
   */
  ResourceProducerServiceDescriptor createProducerServiceDescriptor() throws Exception;

}
