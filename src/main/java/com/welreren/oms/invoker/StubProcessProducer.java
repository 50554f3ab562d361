/*
 * Implements ProcessProducer by ignoring both inputs, sleeping two seconds and returning a new
 * Process that expires at the current time.
 */
package com.welreren.oms.invoker;

import com.welreren.oms.invoker.service.process.Process;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class StubProcessProducer implements ProcessProducer {

    @Override
    public Process execute(List<String> aResources, Map<String, String> aProperties) throws Exception {
        Thread.sleep(2000);
        Process result = new Process();
        result.setExpires(new Date());
        return result;
    }

}
