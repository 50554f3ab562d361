/*
 * Runs a manual end-to-end check against the services in the remote Spring context. It logs in,
 * schedules and activates a process that holds two resources, and then asks the lock service to
 * protract the lock of the first resource. run wraps the job so the context is closed whether the
 * job succeeds or throws, and any failure is only printed.
 */
package com.welreren.oms.invoker.service.lock;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.process.ProcessResource;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class LockServiceRemotingTest implements Runnable {

    private static final String[] LOCAL_CONTEXT_FILES = new String[]{
            "com/welreren/oms/invoker/spring/oms.local.xml"
    };

    private static final String[] REMOTE_CONTEXT_FILES = new String[]{
            "com/welreren/oms/invoker/spring/oms.remote.xml"
    };

    private ClassPathXmlApplicationContext context;

    public LockServiceRemotingTest(ClassPathXmlApplicationContext aContext) {
        context = aContext;
    }

    public static void main(String[] args) throws Exception {

        LockServiceRemotingTest test = new LockServiceRemotingTest(new ClassPathXmlApplicationContext(REMOTE_CONTEXT_FILES));
        test.run();
    }


    @Override
    public void run() {

        try {
            doJob();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Done in finally so a failed job still shuts the context down.
            if (context != null) {
                context.close();
            }
        }
    }

    private void doJob() throws Exception {
        AuthenticationService auth = (AuthenticationService) context.getBean("authenticationService");
        UsernamePasswordAuthenticationToken credentials = new UsernamePasswordAuthenticationToken("user", "password");
        SessionTokenAuthentication session = auth.authenticate(credentials);
        // A fresh context holding the session token authentication is installed for this thread,
        // which is where SecureCommonsRequestExecutor looks for the token on later remote calls.
        SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
        securityContext.setAuthentication(session);
        SecurityContextHolder.setContext(securityContext);
        System.out.println("session:" + session.getCredentials());

        LockServiceRemote lockService = (LockServiceRemote) context.getBean("lockService");
        ProcessServiceRemote processService = (ProcessServiceRemote) context.getBean("processService");

        List<String> resources = new ArrayList<String>();
        resources.add("a");
        resources.add("b");

        // Priority 10, resources a and b, no properties; the returned id is used to activate and
        // fetch the same process.
        long pid = processService.scheduleProcess(10, resources, null);
        processService.activateProcess(pid);

        com.welreren.oms.invoker.service.process.Process process = processService.getProcess(pid);
        // The cast and index expect the fetched process to list at least one ProcessResource;
        // otherwise the exception ends the job and run prints it.
        ProcessResource resource = (ProcessResource) process.getResources().get(0);
        // The lock id of the first resource is passed together with a fixed negative long.
        lockService.protractLock(resource.getLockID(), -2147483648L);

    }
}
