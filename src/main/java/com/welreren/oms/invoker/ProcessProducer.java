/*
 * Runs a process from resource strings and string properties, returning a Process.
 */
package com.welreren.oms.invoker;

import com.welreren.oms.invoker.service.process.Process;

import java.util.List;
import java.util.Map;

public interface ProcessProducer {
    Process execute(List<String> aResources, Map<String, String> aProperties) throws Exception;
}
