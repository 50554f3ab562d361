/*
 * Stand-in for the OMS server (see OMSServerStandIn): publishes process changes over JMS.
 */
package com.welreren.oms.standin;

import com.welreren.oms.invoker.service.process.Process;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends every change of a process that was scheduled in a session (property oms.session) to the
 * topic eoms.process.session.topic, as an object message with the string property EOMSSession.
 */
public class StandInProcessPublisher implements StandInStore.ProcessListener {
    private final Log log = LogFactory.getLog(getClass());
    private final Connection connection;
    private final Session session;
    private final MessageProducer producer;

    public StandInProcessPublisher(String aBrokerURL) throws Exception {
        connection = new ActiveMQConnectionFactory(aBrokerURL).createConnection();
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(session.createTopic("eoms.process.session.topic"));
    }

    public synchronized void processChanged(Process aProcess) {
        Object sessionToken = aProcess.getProperties().get("oms.session");
        if (sessionToken == null) {
            return;
        }
        try {
            ObjectMessage message = session.createObjectMessage(aProcess);
            message.setStringProperty("EOMSSession", sessionToken.toString());
            producer.send(message);
        } catch (Exception e) {
            log.warn("can not publish process[" + aProcess.getID() + "]: " + e.getMessage());
        }
    }
}
