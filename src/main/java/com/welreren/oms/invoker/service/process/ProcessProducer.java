/*
 * Schedules batches of processes on the remote process service, each with a random priority and
 * the property eoms.process set to test-updates-1. main reads an optional pause, batch size and
 * repeat flag, sets two system properties to remote before building the Spring context, and runs
 * the producer on the calling thread. run calls doJob, which logs in and schedules batches; with
 * repeating on, doJob loops by itself, so run reaches its retry only after a failure.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class ProcessProducer implements Runnable {

    private static final String[] REMOTE_CONTEXT_FILES = new String[]{
            "com/welreren/oms/invoker/spring/eoms.invoker.client.xml"
    };

    private ClassPathXmlApplicationContext context;

    private long numberOfProcess;

    private long timeout;

    private boolean repeatTask;

    public ProcessProducer(ClassPathXmlApplicationContext aContext) {
        context = aContext;
    }

    public static void main(String[] args) throws Exception {

        // Defaults are no pause, Long.MAX_VALUE processes per batch and no repeat.
        long timeOut = 0l;
        long n = Long.MAX_VALUE;
        boolean repeat = false;

        if (args.length > 0) {
            timeOut = Long.parseLong(args[0]);
        }
        if (args.length > 1) {
            n = Long.parseLong(args[1]);
        }
        if (args.length > 2) {
            repeat = Boolean.parseBoolean(args[2]);
        }

        // Set before the context is created so they are already visible while its configuration
        // loads.
        System.setProperty("eoms.invoker.worker-registry", "remote");
        System.setProperty("eoms.invoker.worker-service", "remote");

        ProcessProducer scheduler = new ProcessProducer(new ClassPathXmlApplicationContext(REMOTE_CONTEXT_FILES));
        scheduler.setNumberOfProcess(n);
        scheduler.setTimeout(timeOut);
        scheduler.setRepeatTask(repeat);
        scheduler.run();
    }

    public void setRepeatTask(boolean aRepeatTask) {
        repeatTask = aRepeatTask;
    }

    public void setNumberOfProcess(long aNumberOfProcess) {
        numberOfProcess = aNumberOfProcess;
    }

    public void setTimeout(long aTimeout) {
        timeout = aTimeout;
    }

    @Override
    public void run() {

        try {
            do {
                try {
                    doJob();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // The 10 s wait runs only when repeating, after doJob returns or fails, so a
                    // retry never reconnects at once; an interrupt here escapes to the outer catch
                    // and ends the loop.
                    if (repeatTask) {
                        System.out.println("reconnect timeout: 10s");
                        Thread.sleep(10000l);
                    }
                }
            } while (repeatTask);

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    private void doJob() throws Exception {

        AuthenticationService auth = (AuthenticationService) context.getBean("authenticationService");
        UsernamePasswordAuthenticationToken credentials = new UsernamePasswordAuthenticationToken("eoms", "eoms");
        SessionTokenAuthentication session = auth.authenticate(credentials);
        // Sets the authentication on the thread's existing context, so each new login replaces the
        // previous session.
        SecurityContextHolder.getContext().setAuthentication(session);
        System.out.println("session:" + session.getCredentials());

        System.out.println("try to create " + numberOfProcess + " processes with timeout: " + timeout + "  repeat-task: " + repeatTask);
        ProcessServiceRemote processService = (ProcessServiceRemote) context.getBean("processServiceRemote");
        // When repeatTask is true this loop exits only through an exception, which hands control
        // back to run for its 10 s wait and a fresh login.
        do {
            long start = System.currentTimeMillis();
            for (long i = 0; i < numberOfProcess; i++) {
                // A random integer from 0 to 99.
                int priority = (int) (Math.random() * 100d);
                // No resource list is passed to scheduleProcess.
                List<String> resources = null;

                Map properties = new HashMap();
                properties.put("eoms.process", "test-updates-1");

                System.out.println("scheduled: " + processService.scheduleProcess(priority, resources, properties));

                if (timeout > 0l) {
                    Thread.sleep(timeout);
                }
            }
            long stop = System.currentTimeMillis();
            System.out.println(numberOfProcess + " processes scheduled in: " + (stop - start) + "ms.");
            System.out.println("repeat job timeout: 2s.");
            // The 2 s pause follows every batch, including the single batch when repeating is off.
            Thread.sleep(2000l);

        } while (repeatTask);
    }
}
