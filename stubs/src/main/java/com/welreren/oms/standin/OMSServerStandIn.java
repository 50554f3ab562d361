/*
 * Stand-in for the OMS server, a server that commands other machines and is not part of this
 * repository: it keeps processes in memory, hands them to workers whose capabilities match, records
 * their updates and answers keep-alives, so that the worker and the OMS tools can run.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.lock.LockServiceRemote;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerServiceRemote;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Starts the stand-in on the port of the setting {@code oms.server.port} (file
 * {@code oms-server.properties} on the class path, a system property wins). Services are exported
 * over HttpInvoker under {@code /oms/remoting/<name>}; every service but the authentication, the
 * worker registry and the id service needs the session token of a log-in in the header OMSSecurityToken.
 * The worker registry and service are also served as REST XML under {@code /oms/rest} (StandInRest).
 * {@code /oms/ip} tells a worker its address. Process changes go out on the JMS topic
 * eoms.process.session.topic of an embedded broker ({@code oms.server.jms.url}).
 */
public class OMSServerStandIn {
    private final Properties settings;
    private final StandInStore store = new StandInStore();
    private final StandInLockService locks = new StandInLockService();
    private HttpServer server;
    private BrokerService broker;

    public OMSServerStandIn(Properties aSettings) {
        settings = aSettings;
    }

    public static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        InputStream in = OMSServerStandIn.class.getClassLoader().getResourceAsStream("oms-server.properties");
        if (in != null) {
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
        settings.putAll(System.getProperties());
        return settings;
    }

    public StandInStore getStore() {
        return store;
    }

    public StandInLockService getLocks() {
        return locks;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(settings.getProperty("oms.server.host", "127.0.0.1"),
            Integer.parseInt(settings.getProperty("oms.server.port", "8090"))), 0);
        StandInAuthenticationService auth = new StandInAuthenticationService(settings);
        export(AuthenticationService.class, auth, null, "authenticationService");
        // the worker registers and reports its health before it logs in
        export(WorkerRegistry.class, new StandInWorkerRegistry(store), null, "workerRegistry");
        export(WorkerServiceRemote.class, new StandInWorkerService(store), auth, "workerService");
        export(ProcessServiceRemote.class, new StandInProcessService(store, locks), auth, "processService");
        export(LockServiceRemote.class, locks, auth, "lockService");
        // ids are asked for while a script uploads, outside any log-in
        export(SystemService.class, new StandInSystemService(store), null, "systemService");
        server.createContext("/oms/rest/", new StandInRest(settings, store));
        server.createContext("/oms/ip", new HttpHandler() {
            public void handle(HttpExchange aExchange) throws IOException {
                byte[] answer = ("<ip>" + aExchange.getRemoteAddress().getAddress().getHostAddress() + "</ip>").getBytes("UTF-8");
                aExchange.sendResponseHeaders(200, answer.length);
                aExchange.getResponseBody().write(answer);
                aExchange.close();
            }
        });
        server.start();
        if (!"false".equals(settings.getProperty("oms.server.jms.enabled"))) {
            broker = new BrokerService();
            broker.setBrokerName("oms-standin");
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.addConnector(settings.getProperty("oms.server.jms.url", "tcp://127.0.0.1:61616"));
            broker.start();
            store.addListener(new StandInProcessPublisher(broker.getVmConnectorURI().toString()));
        }
    }

    private void export(Class<?> aInterface, Object aService, final StandInAuthenticationService aAuth, String aName) {
        final SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setServiceInterface(aInterface);
        exporter.setService(aService);
        exporter.afterPropertiesSet();
        server.createContext("/oms/remoting/" + aName, new HttpHandler() {
            public void handle(HttpExchange aExchange) throws IOException {
                if (aAuth != null && !aAuth.isValid(aExchange.getRequestHeaders().getFirst(SessionTokenAuthentication.HTTP_REQUEST_HEADER_NAME))) {
                    aExchange.sendResponseHeaders(403, -1);
                    aExchange.close();
                    return;
                }
                exporter.handle(aExchange);
            }
        });
    }

    /**
     * The address of the JMS broker, as clients connect to it.
     */
    public String getJmsURL() throws Exception {
        return broker.getTransportConnectors().get(0).getConnectUri().toString();
    }

    public void stop() throws Exception {
        server.stop(0);
        if (broker != null) {
            broker.stop();
        }
    }

    /**
     * Starts the stand-in and reads orders from standard input, one a line:
     * {@code schedule <process> [<key>=<value> ...]}, {@code abort <process id>}, {@code list},
     * {@code shutdown} (the workers end themselves at their next request for work).
     */
    public static void main(String[] aArgs) throws Exception {
        OMSServerStandIn standIn = new OMSServerStandIn(loadSettings());
        standIn.start();
        System.out.println("OMS server stand-in on port " + standIn.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] order = line.trim().split("\\s+");
            if ("schedule".equals(order[0]) && order.length > 1) {
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("eoms.process", order[1]);
                for (int i = 2; i < order.length; i++) {
                    String[] property = order[i].split("=", 2);
                    properties.put(property[0], property.length > 1 ? property[1] : "");
                }
                System.out.println("scheduled " + standIn.store.schedule(0, properties).getID());
            } else if ("abort".equals(order[0]) && order.length > 1) {
                standIn.store.orderAbort(Long.parseLong(order[1]));
            } else if ("list".equals(order[0])) {
                for (Process next : standIn.store.getAll()) {
                    System.out.println(next + " " + next.getProperties());
                }
            } else if ("shutdown".equals(order[0])) {
                standIn.store.orderShutdown(true);
            } else if (order[0].length() > 0) {
                System.out.println("orders: schedule <process> [<key>=<value> ...] | abort <id> | list | shutdown");
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
