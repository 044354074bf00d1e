/*
 * Streams messages from a JMS destination to HTTP clients as server-sent events. A GET to
 * /destination/{destinationName}/events adds the caller's event output to one broadcaster per
 * destination and makes sure a JMS consumer with an EventMessageListener exists for that
 * destination. Each received text or bytes message becomes one event sent to every open output of
 * that broadcaster. At shutdown destroy first closes the inherited JMS objects and then closes all
 * event outputs.
 */
package jeus.webservices.jaxrs.application;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.glassfish.jersey.media.sse.SseBroadcaster;

/**
 * Shares the /destination base path with the other resources but serves only the
 * {destinationName}/events subpath, as an event stream.
 */
@Singleton
@Path("/destination")
@Produces("text/event-stream")
public class ServerSentEventsService extends RestJmsService {

    /**
     * One broadcaster per destination name, shared by every subscriber to that destination.
     */
    private ConcurrentHashMap<String, SseBroadcaster> broadcasterMap = new ConcurrentHashMap<>();

    @Context private ResourceContext resourceContext;

    @PostConstruct
    public void init() {
        RestJmsServiceContainerLifecycleListener restJmsServiceContainerLifecycleListener = resourceContext
                .getResource(RestJmsServiceContainerLifecycleListener.class);
        restJmsServiceContainerLifecycleListener.add(this);
    }

    /**
     * JMS consumers are closed first, so listeners stop delivering before the outputs are closed.
     */
    @Override
    public void destroy() {
        super.destroy();

        for (SseBroadcaster broadcaster : broadcasterMap.values()) {
            broadcaster.closeAll();
        }
    }

    @GET
    @Path("{destinationName}/events")
    public EventOutput subscribeToMessage(@Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest,
            @PathParam("destinationName") String destinationName,
            @QueryParam("connectionFactoryName") String connectionFactoryName) {

        // computeIfAbsent makes concurrent first subscribers share a single broadcaster.
        SseBroadcaster broadcaster = broadcasterMap.computeIfAbsent(destinationName, name -> new SseBroadcaster());
        // Through the base caching, only the first subscription per destination attaches its
        // listener; later calls leave the existing consumer in place.
        addMessageListener(destinationName, connectionFactoryName, new EventMessageListener(broadcaster));

        EventOutput eventOutput = new EventOutput();
        // The output is added before it is returned, so events broadcast from then on reach this
        // client.
        broadcaster.add(eventOutput);
        return eventOutput;
    }

    private class EventMessageListener implements MessageListener {

        private final SseBroadcaster broadcaster;

        EventMessageListener(SseBroadcaster broadcaster) {
            this.broadcaster = broadcaster;
        }

        @Override
        public void onMessage(Message message) {

            try {
                Object content = null;
                // Messages that are neither text nor bytes leave content null and are dropped.
                if (message instanceof TextMessage) {
                    content = ((TextMessage) message).getText();
                } else if (message instanceof BytesMessage) {
                    BytesMessage bytesMessage = (BytesMessage) message;
                    byte[] messageBody = new byte[(int) bytesMessage.getBodyLength()];
                    bytesMessage.readBytes(messageBody);
                    content = messageBody;
                }

                if (content != null) {
                    OutboundEvent.Builder eventBuilder = new OutboundEvent.Builder();
                    // The JMS type becomes the event name and the JMS message ID the event id,
                    // each set only when present.
                    String eventName = message.getJMSType();
                    if (eventName != null) {
                        eventBuilder.name(eventName);
                    }
                    eventBuilder.data(content);
                    String messageId = message.getJMSMessageID();
                    if (messageId != null) {
                        eventBuilder.id(messageId);
                    }
                    OutboundEvent event = eventBuilder.build();
                    broadcaster.broadcast(event);
                }
            } catch (JMSException e) {
                // Errors are only logged, so one bad message does not stop later deliveries.
                e.printStackTrace();
            }
        }
    }
}
