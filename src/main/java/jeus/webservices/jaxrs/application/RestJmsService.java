/*
 * Resolves JMS destinations and connection factories by JNDI name and caches them, together with
 * connections, sessions and consumers, in concurrent maps so subclasses can reuse them across
 * requests. Session creation runs down a chain: createSession asks getConnection, which asks
 * getConnectionFactory, which uses lookup on the shared InitialContext. When a request names no
 * factory, the first queue-type factory from the server's JMS engine configuration is used.
 * Subclasses call getDestination, createSession, getSession or addMessageListener from their
 * resource methods. destroy, called through the lifecycle listener, closes cached consumers, then
 * sessions, then connections.
 */
package jeus.webservices.jaxrs.application;

import static javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;
import static javax.ws.rs.core.MediaType.TEXT_XML;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;
import jeus.xml.binding.jeusDD.JmsServerType;

/**
 * The two base methods carry no HTTP method annotation here; subclasses override them and add
 * their own.
 */
@Path("/destination")
@Consumes({TEXT_PLAIN, TEXT_XML, APPLICATION_OCTET_STREAM})
@Produces({TEXT_PLAIN, TEXT_XML, APPLICATION_OCTET_STREAM})
public class RestJmsService implements ResourceLifecycleListener {

    // Matched case-insensitively against each configured connection factory type.
    private static final String QUEUE = "queue";

    protected static final String MESSAGE_TYPE = "JMS_JEUS_MESSAGE_TYPE";
    // Receive timeout in milliseconds, used by subclasses when polling a consumer.
    protected static final long TIMEOUT = 1000;

    // Keyed by destination name from the request path.
    private ConcurrentHashMap<String, Destination> destinationMap = new ConcurrentHashMap<>();
    // The factory and connection maps are keyed by factory name after the default has been
    // applied.
    private ConcurrentHashMap<String, ConnectionFactory> connectionFactoryMap = new ConcurrentHashMap<>();
    // The consumer and session maps are keyed by destination name alone, so the factory name
    // passed on later calls for the same destination is not used once an entry exists.
    private ConcurrentHashMap<String, MessageConsumer> messageConsumerMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Session> sessionMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Connection> connectionMap = new ConcurrentHashMap<>();
    // Created once in the constructor and shared by every lookup.
    private InitialContext initialContext;
    private String defaultConnectionFactoryName;

    // Reads the default factory name from server configuration at construction, so that
    // configuration must already be loaded.
    public RestJmsService() {
        try {
            this.initialContext = new InitialContext();
        } catch (NamingException e) {
            e.printStackTrace();
        }

        defaultConnectionFactoryName = getDefaultConnectionFactoryName();
    }

    public Response produceMessage(@Context HttpHeaders httpHeaders, @PathParam("destinationName") String destinationName,
            @QueryParam("connectionFactoryName") String connectionFactoryName, byte[] bodyContent) {
        return Response.ok(bodyContent).build();
    }

    public Response consumeMessage(@Context HttpHeaders httpHeaders, @PathParam("destinationName") String destinationName,
            @QueryParam("connectionFactoryName") String connectionFactoryName) {
        return Response.noContent().build();
    }

    // Get-or-create: concurrent callers may each look up the name, but putIfAbsent keeps the first
    // stored value and every caller returns that one.
    protected Destination getDestination(String destinationName) {
        Destination destination = destinationMap.get(destinationName);
        if (destination == null) {
            Destination newDestination = createDestination(destinationName);
            destination = destinationMap.putIfAbsent(destinationName, newDestination);
            if (destination == null) {
                destination = newDestination;
            }
        }
        return destination;
    }

    // The name comes from the request path, so a failed lookup is reported as 400.
    private Destination createDestination(String destinationName) {
        try {
            return (Destination) lookup(destinationName);
        } catch (NamingException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    // A null name falls back to the configured default before the cache is consulted.
    protected ConnectionFactory getConnectionFactory(String connectionFactoryName) {
        String _connectionFactoryName = (connectionFactoryName != null) ? connectionFactoryName : defaultConnectionFactoryName;
        ConnectionFactory connectionFactory = connectionFactoryMap.get(_connectionFactoryName);
        if (connectionFactory == null) {
            ConnectionFactory newConnectionFactory = createConnectionFactory(_connectionFactoryName);
            connectionFactory = connectionFactoryMap.putIfAbsent(_connectionFactoryName, newConnectionFactory);
            if (connectionFactory == null) {
                connectionFactory = newConnectionFactory;
            }
        }
        return connectionFactory;
    }

    // A failing default name points at server configuration and gives 500; a failing
    // client-supplied name gives 400.
    private ConnectionFactory createConnectionFactory(String connectionFactoryName) {
        try {
            return (ConnectionFactory) lookup(connectionFactoryName);
        } catch (NamingException e) {
            if (connectionFactoryName.equals(defaultConnectionFactoryName)) {
                throw new InternalServerErrorException(e.getMessage(), e);
            } else {
                throw new BadRequestException(e.getMessage(), e);
            }
        }
    }

    // Refuses names whose first colon is past index 0 and before any slash, such as "abc:def",
    // while "jms/a:b" (colon 5, slash 3) passes; the InvalidNameException then becomes 400 or 500
    // in the callers.
    private Object lookup(String name) throws NamingException {
        if (name != null) {
            int colon = name.indexOf(':');
            int slash = name.indexOf('/');
            if (colon > 0 && (slash == -1 || colon < slash)) {
                throw new InvalidNameException(name);
            }
        }
        return initialContext.lookup(name);
    }

    // Returns null when the JMS engine is not used or no queue-type factory is configured; the
    // export name is preferred over the plain name.
    private String getDefaultConnectionFactoryName() {
        JEUSConfigurationRoot jeusConfigurationRoot = JEUSConfigurationRoot.getInstance();
        JEUSServerDescriptor jeusServerDescriptor = jeusConfigurationRoot.getRuntimeServerDescriptor();
        JmsServerType jmsServer = (jeusServerDescriptor.isUseJmsEngine()) ? jeusServerDescriptor.getJmsEngineDescriptor() : null;
        if (jmsServer != null && jmsServer.isSetConnectionFactory()) {
            for (ConnectionFactoryType connectionFactory : jmsServer.getConnectionFactory()) {
                if (QUEUE.equalsIgnoreCase(connectionFactory.getType().value())) {
                    return (connectionFactory.isSetExportName()) ? connectionFactory.getExportName() : connectionFactory.getName();
                }
            }
        }
        return null;
    }

    // Caches one consumer per destination on the shared per-destination session; a consumer that
    // loses the putIfAbsent race is closed straight away.
    protected MessageConsumer getMessageConsumer(String destinationName, String connectionFactoryName) {
        MessageConsumer messageConsumer = messageConsumerMap.get(destinationName);
        if (messageConsumer == null) {
            MessageConsumer newMessageConsumer = createMessageConsumer(destinationName, connectionFactoryName);
            messageConsumer = messageConsumerMap.putIfAbsent(destinationName, newMessageConsumer);
            if (messageConsumer == null) {
                messageConsumer = newMessageConsumer;
            } else {
                try {
                    newMessageConsumer.close();
                } catch (JMSException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return messageConsumer;
    }

    // The given listener is attached only when this call creates the consumer that gets stored; an
    // existing cached consumer is left as it is.
    protected void addMessageListener(String destinationName, String connectionFactoryName, MessageListener messageListener) {
        MessageConsumer messageConsumer = messageConsumerMap.get(destinationName);
        if (messageConsumer == null) {
            MessageConsumer newMessageConsumer = createMessageConsumer(destinationName, connectionFactoryName, messageListener);
            messageConsumer = messageConsumerMap.putIfAbsent(destinationName, newMessageConsumer);
            if (messageConsumer == null) {
                messageConsumer = newMessageConsumer;
            } else {
                try {
                    newMessageConsumer.close();
                } catch (JMSException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private MessageConsumer createMessageConsumer(String destinationName, String connectionFactoryName) {
        return createMessageConsumer(destinationName, connectionFactoryName, null);
    }

    // Builds the consumer on the cached per-destination session; any failure, including setting
    // the listener, becomes 500.
    private MessageConsumer createMessageConsumer(String destinationName, String connectionFactoryName, MessageListener messageListener) {
        Destination destination = getDestination(destinationName);
        Session session = getSession(destinationName, connectionFactoryName);
        MessageConsumer messageConsumer = null;
        try {
            messageConsumer = session.createConsumer(destination);
            if (messageListener != null) {
                messageConsumer.setMessageListener(messageListener);
            }
            return messageConsumer;
        } catch (Exception e) {
            e.printStackTrace();
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    // Caches one auto-acknowledge session per destination; an extra session created by a racing
    // thread is closed.
    protected Session getSession(String destinationName, String connectionFactoryName) {
        Session session = sessionMap.get(destinationName);
        if (session == null) {
            Session newSession = createSession(destinationName, connectionFactoryName, Session.AUTO_ACKNOWLEDGE);
            session = sessionMap.putIfAbsent(destinationName, newSession);
            if (session == null) {
                session = newSession;
            } else {
                try {
                    newSession.close();
                } catch (JMSException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return session;
    }

    // Returns a new, uncached session on the shared connection and starts that connection so
    // consumers can receive; any failure becomes 500.
    protected Session createSession(String destinationName, String connectionFactoryName, int sessionMode) {
        Connection connection = getConnection(connectionFactoryName);
        Session session = null;
        try {
            session = connection.createSession(sessionMode);
            connection.start();
            return session;
        } catch (Exception e) {
            e.printStackTrace();
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    // With no name given and no configured default, the request is rejected with 400 before any
    // map access.
    private Connection getConnection(String connectionFactoryName) {
        String _connectionFactoryName = (connectionFactoryName != null) ? connectionFactoryName : defaultConnectionFactoryName;
        if (_connectionFactoryName == null) {
            throw new BadRequestException("No default connection factory: connectionFactoryName is required");
        }
        Connection connection = connectionMap.get(_connectionFactoryName);
        if (connection == null) {
            // A connection created by a thread that loses the putIfAbsent race is closed, so one
            // connection per factory name stays cached.
            Connection newConnection = createConnection(_connectionFactoryName);
            connection = connectionMap.putIfAbsent(_connectionFactoryName, newConnection);
            if (connection == null) {
                connection = newConnection;
            } else {
                try {
                    newConnection.close();
                } catch (JMSException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return connection;
    }

    // Connection creation failures become 500, while factory lookup failures keep the status
    // chosen in createConnectionFactory.
    private Connection createConnection(String connectionFactoryName) {
        ConnectionFactory connectionFactory = getConnectionFactory(connectionFactoryName);
        try {
            return connectionFactory.createConnection();
        } catch (Exception e) {
            e.printStackTrace();
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    // Closes consumers before sessions and sessions before connections; an entry is removed only
    // after its close succeeds, so one that fails to close stays in its map.
    @Override
    public void destroy() {
        Iterator<MessageConsumer> cachedMessageConsumers = messageConsumerMap.values().iterator();
        while (cachedMessageConsumers.hasNext()) {
            try {
                cachedMessageConsumers.next().close();
                cachedMessageConsumers.remove();
            } catch (JMSException ex) {
                ex.printStackTrace();
            }
        }
        Iterator<Session> cachedSessions = sessionMap.values().iterator();
        while (cachedSessions.hasNext()) {
            try {
                cachedSessions.next().close();
                cachedSessions.remove();
            } catch (JMSException ex) {
                ex.printStackTrace();
            }
        }
        Iterator<Connection> cachedConnections = connectionMap.values().iterator();
        while (cachedConnections.hasNext()) {
            try {
                cachedConnections.next().close();
                cachedConnections.remove();
            } catch (JMSException ex) {
                ex.printStackTrace();
            }
        }
    }

}
