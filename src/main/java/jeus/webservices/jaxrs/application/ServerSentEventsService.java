package jeus.webservices.jaxrs.application;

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

@Singleton
@Path("/destination")
@Produces("text/event-stream")
public class ServerSentEventsService extends RestJmsService {

    private SseBroadcaster multicaster = new SseBroadcaster();

    @Context private ResourceContext resourceContext;

    @PostConstruct
    public void init() {
        RestJmsServiceContainerLifecycleListener restJmsServiceContainerLifecycleListener = resourceContext
                .getResource(RestJmsServiceContainerLifecycleListener.class);
        restJmsServiceContainerLifecycleListener.add(this);
    }

    @Override
    public void destory() {
        super.destory();

        multicaster.closeAll();
    }

    @GET
    @Path("{destinationName}/events")
    public EventOutput subscribeToMessage(@Context HttpHeaders httpHeaders, @Context HttpServletRequest httpServletRequest,
            @PathParam("destinationName") String destinationName,
            @QueryParam("connectionFactoryName") String connectionFactoryName) {

        addMessageListener(destinationName, connectionFactoryName, new EventMessageListener());

        EventOutput eventOutput = new EventOutput();
        multicaster.add(eventOutput);
        return eventOutput;
    }

    private class EventMessageListener implements MessageListener {

        @Override
        public void onMessage(Message message) {

            try {
                Object content = null;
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
                    String eventname = message.getJMSType();
                    if (eventname != null) {
                        eventBuilder.name(eventname);
                    }
                    eventBuilder.data(content);
                    String messsgeId = message.getJMSMessageID();
                    if (messsgeId != null) {
                        eventBuilder.id(messsgeId);
                    }
                    OutboundEvent event = eventBuilder.build();
                    multicaster.broadcast(event);
                }
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }
}
