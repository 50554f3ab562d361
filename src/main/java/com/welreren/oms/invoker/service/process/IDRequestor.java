/*
 * Requests unique IDs from the system service until a target count is reached, pausing a random
 * time between requests, and keeps them in a list that getIdList returns. main reads an optional
 * maximum pause and request count from the arguments, wires a requestor to the remote Spring
 * context and runs it on the calling thread. The context is closed in run's finally block whatever
 * the outcome.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.system.SystemService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class IDRequestor implements Runnable {

    public static final String[] LOCAL_CONTEXT_FILES = new String[]{
            "com/welreren/oms/invoker/spring/oms.local.xml"
    };

    public static final String[] REMOTE_CONTEXT_FILES = new String[]{
            "com/welreren/oms/invoker/spring/oms.remote.xml"
    };

    private ClassPathXmlApplicationContext context;
    private int requestsNumber;
    private long timeout;
    /**
     * Filled by run and returned as is by getIdList, so callers see the live list.
     */
    private List<Long> idList;

    public IDRequestor(ClassPathXmlApplicationContext aContext) {
        context = aContext;
        idList = new ArrayList<Long>();
    }

    public static void main(String[] args) throws Exception {

        // With no arguments the pause is at most 10 ms and the target is Integer.MAX_VALUE; a
        // non-numeric argument makes parsing throw before the context is created.
        long timeOut = 10l;
        int requests = Integer.MAX_VALUE;

        if (args.length > 0) {
            timeOut = Long.parseLong(args[0]);
        }
        if (args.length > 1) {
            requests = Integer.parseInt(args[1]);
        }

        IDRequestor requestor = new IDRequestor(new ClassPathXmlApplicationContext(REMOTE_CONTEXT_FILES));
        requestor.setTimeout(timeOut);
        requestor.setRequestsNumber(requests);
        requestor.run();
    }

    public void setTimeout(long aTimeout) {
        timeout = aTimeout;
    }

    public void setRequestsNumber(int aRequestsNumber) {
        requestsNumber = aRequestsNumber;
    }

    @Override
    public void run() {

        try {
            AuthenticationService auth = (AuthenticationService) context.getBean("authenticationService");
            UsernamePasswordAuthenticationToken credentials = new UsernamePasswordAuthenticationToken("user", "password");
            SessionTokenAuthentication session = auth.authenticate(credentials);
            SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
            securityContext.setAuthentication(session);
            SecurityContextHolder.setContext(securityContext);
            System.out.println("session:" + session.getCredentials());

            System.out.println("try to request " + requestsNumber + " uniqueID with max-timeout: " + timeout);
            ProcessServiceRemote processService = (ProcessServiceRemote) context.getBean("processService");
            SystemService systemService = (SystemService) context.getBean("systemService");

            // The condition uses the list size, so IDs already in idList count toward the target.
            while (idList.size() < requestsNumber) {
                Long id = systemService.next();
                idList.add(id);
                System.out.println("id: " + id);
                if (timeout > 0l) {
                    // Math.random is in [0,1), so with timeout 10 the pause is 0 to 9 ms after
                    // truncation; a timeout of 0 or less skips the sleep.
                    Thread.sleep((long) (Math.random() * timeout));
                }
            }

        } catch (Throwable t) {
            // Any failure, including an interrupt during the sleep, is only printed, and the IDs
            // collected so far stay in idList.
            t.printStackTrace();
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    public List<Long> getIdList() {
        return idList;
    }
}
