/*
 * Adapts an RCML Interpreter to a runtime process environment: the status is constant, interrupt
 * forwards to the interpreter, and properties pushed by the running process are buffered until the
 * keep-alive reporting pops them. All three stateful methods lock the instance, so a push cannot
 * interleave with a pop.
 */
package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;

import java.util.HashMap;
import java.util.Map;

import net.rcml.core.interpreter.Interpreter;

public class RCMLRuntimeProcessEnvironment implements RuntimeProcessEnvironment {
    private Interpreter interpreter;
    private Map<String, Object> properties;

    public RCMLRuntimeProcessEnvironment(Interpreter aInterpreter) {
        interpreter = aInterpreter;
        properties = new HashMap<String, Object>();
    }

    public RuntimeProcessStatus getStatus() {
        // Constant; this environment never reports another status.
        return RuntimeProcessStatus.RUNNING;
    }

    public synchronized void interrupt() throws Exception {
        interpreter.interrupt();
    }

    public synchronized Map<String, Object> popNewProperties() {
        // The buffer is copied and cleared under the same lock. Example: push {a=1}, then push
        // {a=2, b=3}, then pop returns {a=2, b=3}, and the next pop returns an empty map.
        Map<String, Object> clone = new HashMap<String, Object>(properties);
        properties.clear();
        return clone;
    }

    public synchronized void pushNewProperties(Map<String, Object> aProperties) {
        properties.putAll(aProperties);
    }
}
