/*
 * Listens on the JMS topic eoms.process.session.topic for messages whose EOMSSession property
 * matches one session token and passes them to a configured MessageListener. The factory, token
 * and listener must be set before start, which opens a connection, a session and a filtered
 * consumer; stop closes them in reverse order.
 */
package com.welreren.oms.invoker.service.process;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessServiceRemoteClient {

    private Log log = LogFactory.getLog("eoms.invoker.remote.process-service-client");
    private ConnectionFactory factory;
    private String sessionToken;
    private Connection connection;
    private Session session;
    private MessageConsumer consumer;
    private MessageListener listener;

    public void setFactory(ConnectionFactory aFactory) {
        factory = aFactory;
    }

    public void setSessionToken(String aToken) {
        sessionToken = aToken;
    }

    public void setMessageListener(MessageListener aListener) {
        listener = aListener;
    }

    public void start() throws Exception {
        connection = factory.createConnection();
        // Non-transacted, with each message acknowledged automatically once the listener returns.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Destination destination = session.createTopic("eoms.process.session.topic");
        // quotes are doubled so the token stays a string literal inside the selector
        String selectorToken = sessionToken == null ? null : sessionToken.replace("'", "''");
        // For a token a'b the selector becomes EOMSSession = 'a''b'.
        consumer = session.createConsumer(destination, "EOMSSession = '" + selectorToken + "'");
        consumer.setMessageListener(listener);
        // The listener is attached before the connection starts, so no message is delivered
        // without it.
        connection.start();
        log.info("started to listen topic: eoms.process.session.topic  -> EOMSSession: " + sessionToken);
    }

    public void stop() {
        // Each close step skips null members and ignores its own errors, so stop still releases
        // the rest after one failure and does nothing harmful if start never ran or failed part
        // way.
        closeConsumer(consumer);
        closeSession(session);
        closeConnection(connection);
        log.info("stopped listening topic: eoms.process.session.topic  -> EOMSSession: " + sessionToken);
    }

    private void closeConsumer(MessageConsumer aConsumer) {
        if (aConsumer != null) {
            try {
                aConsumer.close();
            } catch (Throwable t) {
            }
        }
    }

    private void closeSession(Session aSession) {
        if (aSession != null) {
            try {
                aSession.close();
            } catch (Throwable t) {
            }
        }
    }

    private void closeConnection(Connection aConnection) {
        if (aConnection != null) {
            try {
                aConnection.stop();
                aConnection.close();
            } catch (Throwable t) {
            }
        }
    }

}
