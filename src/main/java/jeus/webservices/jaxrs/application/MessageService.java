/*
 * Exposes a JMS destination over HTTP: a POST to /destination/{destinationName} sends the request
 * body as one message, and a GET receives at most one message and returns its body. Both methods
 * resolve the destination and open a fresh session through the inherited RestJmsService helpers,
 * and may name a connection factory in the connectionFactoryName query parameter. Each closes its
 * producer or consumer and its session before returning. The private isAcceptableMediaType
 * overloads choose the message kind from Content-Type on send and the response form from Accept on
 * receive. After construction the instance registers itself with the container lifecycle listener,
 * so cached JMS objects are closed at shutdown.
 */
package jeus.webservices.jaxrs.application;

import static javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;
import static javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM_TYPE;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN_TYPE;
import static javax.ws.rs.core.MediaType.TEXT_XML;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;
import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import org.glassfish.jersey.message.internal.ReaderWriter;

@Singleton
@Path("/destination")
@Consumes({TEXT_PLAIN, TEXT_XML, APPLICATION_OCTET_STREAM})
@Produces({TEXT_PLAIN, TEXT_XML, APPLICATION_OCTET_STREAM})
public class MessageService extends RestJmsService {

    // Injected by JAX-RS and read only in init to obtain the lifecycle listener instance.
    @Context private ResourceContext resourceContext;

    // Runs after injection, so resourceContext is set; registering here makes the container call
    // destroy on this resource at shutdown.
    @PostConstruct
    public void init() {
        RestJmsServiceContainerLifecycleListener restJmsServiceContainerLifecycleListener = resourceContext
                .getResource(RestJmsServiceContainerLifecycleListener.class);
        restJmsServiceContainerLifecycleListener.add(this);
    }

    @Override
    @POST
    @Path("{destinationName}")
    public Response produceMessage(@Context HttpHeaders httpHeaders, @PathParam("destinationName") String destinationName,
            @QueryParam("connectionFactoryName") String connectionFactoryName, byte[] bodyContent) {
        MediaType mediaType = (httpHeaders.getMediaType() != null) ? httpHeaders.getMediaType() : MediaType.WILDCARD_TYPE;
        System.out.println("#### produceMessage#mediaType=" + mediaType);

        // Resolved before any session is opened, so a bad destination name fails with 400 without
        // touching JMS.
        Destination destination = getDestination(destinationName);
        MessageProducer producer = null;
        Message message;
        // Each request gets its own auto-acknowledge session on the shared cached connection; it
        // is closed in the finally block.
        Session session = createSession(destinationName, connectionFactoryName, Session.AUTO_ACKNOWLEDGE);
        try {
            producer = session.createProducer(destination);
            // A null subtype accepts every text subtype, so text/plain and text/xml both become a
            // TextMessage decoded with the request's charset parameter.
            if (isAcceptableMediaType(mediaType, "text", null)) {
                TextMessage textMessage = session.createTextMessage();
                textMessage.setText(new String(bodyContent, ReaderWriter.getCharset(mediaType)));
                message = textMessage;
            } else if (isAcceptableMediaType(mediaType, APPLICATION_OCTET_STREAM_TYPE)) {
                BytesMessage bytesMessage = session.createBytesMessage();
                bytesMessage.writeBytes(bodyContent);
                message = bytesMessage;
            } else {
                // Returning from inside try still runs the finally block, so the producer and
                // session are closed on this path too.
                return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
            }
            producer.send(message);
        } catch (JMSException e) {
            e.printStackTrace();
            // JMS failures surface to the client as 500.
            throw new InternalServerErrorException(e.getMessage(), e);
        } finally {
            // The producer stays null if createProducer threw, so it is closed only when it
            // exists.
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }
            // Closed in its own try so a failing producer close cannot skip the session close;
            // close errors are only logged.
            try {
                session.close();
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        // Success returns an empty 200 with an explicit zero Content-Length.
        return Response.ok().header("Content-Length", 0).build();
    }

    @Override
    @GET
    @Path("{destinationName}")
    public Response consumeMessage(@Context HttpHeaders httpHeaders, @PathParam("destinationName") String destinationName,
            @QueryParam("connectionFactoryName") String connectionFactoryName) {
        // When the request has no Accept header, JAX-RS supplies a single wildcard entry, which
        // the "*" check below matches.
        List<MediaType> acceptableMediaTypes = httpHeaders.getAcceptableMediaTypes();
        System.out.println("#### consumeMessage#mediaType=" + acceptableMediaTypes);

        Destination destination = getDestination(destinationName);
        Object content = null;
        MessageConsumer consumer = null;
        // Client acknowledgement means a message is acknowledged only after it has been turned
        // into a response, so 406 paths leave it unacknowledged when the session closes.
        Session session = createSession(destinationName, connectionFactoryName, Session.CLIENT_ACKNOWLEDGE);
        try {
            consumer = session.createConsumer(destination);
            // Waits up to TIMEOUT milliseconds; if nothing arrives, control falls through to the
            // 204 at the end.
            Message message = consumer.receive(TIMEOUT);
            if (message != null) {
                if (message instanceof TextMessage) {
                    TextMessage textMessage = (TextMessage) message;
                    content = textMessage.getText();
                } else if (message instanceof BytesMessage) {
                    BytesMessage bytesMessage = (BytesMessage) message;
                    // The buffer is sized from the body length, so one readBytes call fills it.
                    byte[] messageBody = new byte[(int) bytesMessage.getBodyLength()];
                    bytesMessage.readBytes(messageBody);
                    if (isAcceptableMediaType(acceptableMediaTypes, APPLICATION_OCTET_STREAM_TYPE) // 1. APPLICATION_OCTET_STREAM_TYPE
                            || isAcceptableMediaType(acceptableMediaTypes, "*", null)) { // 2. "*"
                        content = messageBody;
                    } else if (isAcceptableMediaType(acceptableMediaTypes, TEXT_PLAIN_TYPE)) { // 3. "text/plain"
                        content = DatatypeConverter.printBase64Binary(messageBody);
                    } else {
                        // Any other Accept value for a bytes message, such as only "text/html",
                        // gives 406.
                        return Response.status(Response.Status.NOT_ACCEPTABLE).build();
                    }
                } else {
                    // Message kinds other than text and bytes cannot be returned and give 406.
                    return Response.status(Response.Status.NOT_ACCEPTABLE).build();
                }
                // Acknowledges every message consumed by this session, which here is the single
                // one received.
                message.acknowledge();
                // A TextMessage with null text is still acknowledged but yields 204 below.
                if (content != null) {
                    return Response.ok(content).build();
                }
            }
        } catch (JMSException e) {
            e.printStackTrace();
            throw new InternalServerErrorException(e.getMessage(), e);
        } finally {
            if (consumer != null) {
                try {
                    consumer.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }
            try {
                session.close();
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        // Reached when no message arrived within the timeout or the text content was null.
        return Response.noContent().build();
    }

    // Matches one media type against the type and subtype of another.
    private boolean isAcceptableMediaType(MediaType targetMediaType, MediaType expectedMediaType) {
        return isAcceptableMediaType(targetMediaType, expectedMediaType.getType(), expectedMediaType.getSubtype());
    }

    // Comparison is literal string equality, so a wildcard in the target matches only when the
    // expected value is itself "*"; a null expected type never matches and a null expected subtype
    // matches any subtype.
    private boolean isAcceptableMediaType(MediaType targetMediaType, String expectedType, String expectedSubType) {
        if (expectedType == null || !expectedType.equals(targetMediaType.getType())) {
            return false;
        }
        if (expectedSubType == null || expectedSubType.equals(targetMediaType.getSubtype())) {
            return true;
        }
        return false;
    }

    // Delegates with the expected type split into type and subtype.
    private boolean isAcceptableMediaType(List<MediaType> acceptableMediaTypes, MediaType expectedMediaType) {
        return isAcceptableMediaType(acceptableMediaTypes, expectedMediaType.getType(), expectedMediaType.getSubtype());
    }

    // True when any list entry matches; an empty list or a null expected type gives false.
    private boolean isAcceptableMediaType(List<MediaType> acceptableMediaTypes, String expectedType, String expectedSubType) {
        if (expectedType != null) {
            for (int i = 0; i < acceptableMediaTypes.size(); i++) {
                MediaType acceptableMediaType = acceptableMediaTypes.get(i);
                if (isAcceptableMediaType(acceptableMediaType, expectedType, expectedSubType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
