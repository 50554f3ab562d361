package com.welreren.oms.invoker.service.process.client;

import com.welreren.oms.invoker.service.process.Process;

import org.springframework.security.core.Authentication;

public interface KeepAliveProcessService {
    /**
     *  set authentication for this keep-alive service -> will be used for
     *  worker remote comunication
     */
    public void setAuthentication(Authentication aAuthentication);

    /**
     * Registers the runtime under the process ID; adding a second runtime for the same ID replaces
     * the earlier one.
     */
    public void addProcess(Process aProcess, RuntimeProcessEnvironment aRuntime);

    /**
     *  will also return and remove RuntimeProcessEnvironment
     */
    public RuntimeProcessEnvironment removeProcess(Process aProcess);
}
