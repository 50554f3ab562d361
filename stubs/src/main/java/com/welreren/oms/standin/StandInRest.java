/*
 * Stand-in for the OMS server (see OMSServerStandIn): the REST XML transport of the worker registry
 * and the worker service, read and written with the project's XStream converters.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.rest.WorkerConverterDetails;
import com.welreren.oms.invoker.service.rest.WorkerPropertiesConverter;
import com.welreren.oms.invoker.service.rest.jersey.UpdateRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.UpdateResponseConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkRequestConverter;
import com.welreren.oms.invoker.service.rest.jersey.WorkResponseConverter;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.thoughtworks.xstream.XStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * {@code POST /worker} registers, {@code PUT /worker/<id>} updates, {@code DELETE /worker/<id>}
 * unregisters, {@code POST /worker/<id>/getWork} and {@code POST /process-list/updateStatus} serve
 * the worker service; every answer is wrapped in {@code <eoms>}. Requests carry the user and
 * password of the settings as HTTP basic authentication.
 */
public class StandInRest implements HttpHandler {
    private static final XStream XSTREAM = new XStream();
    static {
        XSTREAM.allowTypesByWildcard(new String[] {"com.welreren.oms.**", "java.util.**"});
        XSTREAM.registerConverter(new WorkerConverterDetails());
        XSTREAM.alias("worker", WorkerDescriptor.class);
        XSTREAM.registerConverter(new WorkerPropertiesConverter());
        XSTREAM.alias("properties", Properties.class);
        XSTREAM.registerConverter(new WorkRequestConverter());
        XSTREAM.alias("workRequest", WorkRequest.class);
        XSTREAM.registerConverter(new WorkResponseConverter());
        XSTREAM.alias("workResponse", WorkResponse.class);
        XSTREAM.registerConverter(new UpdateRequestConverter());
        XSTREAM.alias("updateRequest", UpdateRequest.class);
        XSTREAM.registerConverter(new UpdateResponseConverter());
        XSTREAM.alias("updateResponse", UpdateResponse.class);
    }

    private final Properties settings;
    private final StandInWorkerRegistry registry;
    private final StandInWorkerService workerService;

    public StandInRest(Properties aSettings, StandInStore aStore) {
        settings = aSettings;
        registry = new StandInWorkerRegistry(aStore);
        workerService = new StandInWorkerService(aStore);
    }

    public void handle(HttpExchange aExchange) throws IOException {
        try {
            String[] path = aExchange.getRequestURI().getPath().replaceFirst("^/oms/rest/", "").split("/");
            String method = aExchange.getRequestMethod();
            Object answer;
            if ("process-list".equals(path[0]) && path.length == 2 && "updateStatus".equals(path[1])) {
                checkUser(aExchange);
                answer = workerService.updateStatus((UpdateRequest) read(aExchange));
            } else if (!"worker".equals(path[0])) {
                answer = null;
            } else if (path.length == 1 && "POST".equals(method)) {
                answer = registry.register((WorkerDescriptor) read(aExchange));
            } else if (path.length == 2 && "PUT".equals(method)) {
                answer = registry.update(Long.parseLong(path[1]), (Properties) read(aExchange));
            } else if (path.length == 2 && "DELETE".equals(method)) {
                registry.unregister(Long.parseLong(path[1]));
                answer = "";
            } else if (path.length == 3 && "getWork".equals(path[2])) {
                checkUser(aExchange);
                answer = workerService.getWork((WorkRequest) read(aExchange));
            } else {
                answer = null;
            }
            if (answer == null) {
                send(aExchange, 404, "unknown resource " + aExchange.getRequestURI());
            } else {
                send(aExchange, 200, answer instanceof String ? "" : "<eoms>" + XSTREAM.toXML(answer) + "</eoms>");
            }
        } catch (SecurityException e) {
            send(aExchange, 401, e.getMessage());
        } catch (Exception e) {
            send(aExchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private void checkUser(HttpExchange aExchange) {
        String header = aExchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] user = new String(Base64.decodeBase64(header.substring(6).getBytes())).split(":", 2);
            if (user.length == 2 && user[1].equals(settings.getProperty("oms.server.user." + user[0]))) {
                return;
            }
        }
        throw new SecurityException("unknown user");
    }

    private static Object read(HttpExchange aExchange) throws IOException {
        return XSTREAM.fromXML(new InputStreamReader(aExchange.getRequestBody(), "UTF-8"));
    }

    private static void send(HttpExchange aExchange, int aStatus, String aBody) throws IOException {
        byte[] body = aBody.getBytes("UTF-8");
        aExchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        aExchange.sendResponseHeaders(aStatus, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            aExchange.getResponseBody().write(body);
        }
        aExchange.close();
    }
}
