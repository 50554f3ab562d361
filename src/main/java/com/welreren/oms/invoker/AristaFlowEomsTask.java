package com.welreren.oms.invoker;

import com.welreren.oms.invoker.service.process.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AristaFlowEomsTask {
    /**
     * <p>Method calls execute() of a {@link ProcessProducer} with a fixed
     * input resource and fixed process properties.<p>
     */
    public void run() {
        try {
            // TODO: Здесь нужно получать дайнамически имплементацию нужного
            // класс из конфигурации
            // Recommended methods:
            //   - injecting (@autowired)
            //   - using spring: BeanFactory beanFactory = ... beanFactory.getBean(String beanName);
            //   - instantiate it manually: Class.forName(className).newInstance()
            ProcessProducer producer = null;
            
            // TODO: Получить список входных артефактов (как локальные так и remote)
            List<String> inputResources = new ArrayList<String>();
            inputResources.add("local:13456:a.txt");
            
            // TODO: Получить свойства для запуска процесса ("eoms.process", "eoms.process.group")
            Map<String, String> processProperties = new HashMap<String, String>();
            processProperties.put("eoms.process", "rw");
            processProperties.put("eoms.process.group", "*");
            
            Process result = producer.execute(inputResources, processProperties);
            result.getStatus();
            
            // TODO: Поместить нужные значения из свойств в контекст
            
            // TODO: переслать job в spool
            
            // TODO: спать пока job полностью не завершит работу
            //  - это бизнес-сервис в OMS
            //  - в spool - нужно использовать ResourceFactory
        
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

}
