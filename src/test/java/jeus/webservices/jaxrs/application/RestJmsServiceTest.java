/*
 * Starts Jetty on a free local port with the web application from src/main/webapp and the JNDI
 * entries of stubs/jetty-env.xml, then drives its /destination/ resources over HTTP with the JDK
 * client. The static server, webApp and base are set once in start and read by every helper and
 * test, and tests share Queue1, so each test that puts messages there is expected to take them all
 * back out. The shutdown test is ordered last because it stops the web application the others
 * need.
 */
package jeus.webservices.jaxrs.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web application as mvn jetty:run deploys it (its web.xml, classes and stubs/jetty-env.xml), over HTTP.
 * The JMS engine's setting (in pom.xml) lists a topic factory first and a queue factory QueueConnectionFactory
 * exported as ConnectionFactory, and only ConnectionFactory is bound: every request without a
 * connectionFactoryName works only when the default is picked by that rule.
 */
@TestMethodOrder(OrderAnnotation.class)
class RestJmsServiceTest {

    private static final HttpClient client = HttpClient.newHttpClient();
    private static Server server;
    private static WebAppContext webApp;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back after start.
        server = new Server(new InetSocketAddress("localhost", 0));
        webApp = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up in the test's class path first, so the web application and the
        // test load the same JMS and broker classes.
        webApp.setParentLoaderPriority(true);
        EnvConfiguration envConfiguration = new EnvConfiguration();
        envConfiguration.setJettyEnvXml(Paths.get("stubs/jetty-env.xml").toUri().toURL());
        // EnvConfiguration binds the entries of jetty-env.xml, and PlusConfiguration after it
        // resolves web.xml's resource references against them.
        webApp.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(), envConfiguration,
                new PlusConfiguration()});
        server.setHandler(webApp);
        server.start();
        // The Server constructor made a single connector, so index 0 is the one listening.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/destination/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpRequest.Builder request(String path, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // HttpRequest.Builder.headers rejects an empty array, so it is only called when name/value
        // pairs were given.
        return (headers.length > 0) ? request.headers(headers) : request;
    }

    private static HttpResponse<byte[]> post(String path, byte[] body, String... headers) throws Exception {
        return client.send(request(path, headers).POST(BodyPublishers.ofByteArray(body)).build(), BodyHandlers.ofByteArray());
    }

    private static HttpResponse<byte[]> get(String path, String... headers) throws Exception {
        return client.send(request(path, headers).build(), BodyHandlers.ofByteArray());
    }

    @Test
    void textMessageIsSentThenReceivedWhateverTheAccept() throws Exception {
        assertEquals(200, post("Queue1", "hello".getBytes(), "Content-Type", "text/plain").statusCode());
        assertEquals("hello", new String(get("Queue1").body()));
        // An event stream is preferred here, yet a plain GET is still expected to return the
        // message body.
        String eventStreamFirst = "text/event-stream, */*;q=0.5";
        post("Queue1", "again".getBytes(), "Content-Type", "text/plain", "Accept", eventStreamFirst);
        assertEquals("again", new String(get("Queue1", "Accept", eventStreamFirst).body()));
        // 0xE9 is "é" in ISO-8859-1; it must come back as UTF-8 text, showing the declared charset
        // was decoded.
        post("Queue1", new byte[] {(byte) 0xE9}, "Content-Type", "text/plain; charset=ISO-8859-1");
        assertEquals("\u00E9", new String(get("Queue1").body(), StandardCharsets.UTF_8));
    }

    @Test
    void bytesMessageIsReceivedAsBytesOrAsBase64ButNotAsXml() throws Exception {
        byte[] body = {0, 1, 2, (byte) 255};
        // Three copies, one for each successful GET below; the 406 must not consume one, or the
        // last GET would find the queue empty.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, post("Queue1", body, "Content-Type", "application/octet-stream").statusCode());
        }
        assertArrayEquals(body, get("Queue1", "Accept", "application/octet-stream").body());
        // Bytes 00 01 02 FF encode in Base64 as "AAEC/w==".
        assertEquals("AAEC/w==", new String(get("Queue1", "Accept", "text/plain").body()));
        assertEquals(406, get("Queue1", "Accept", "text/xml").statusCode());
        assertArrayEquals(body, get("Queue1").body());
    }

    @Test
    void messageOfAnotherTypeIsNotAcceptableAndStaysQueued() throws Exception {
        InitialContext context = new InitialContext();
        Destination queue = (Destination) context.lookup("Queue1");
        try (Connection connection = ((ConnectionFactory) context.lookup("ConnectionFactory")).createConnection()) {
            Session session = connection.createSession();
            // The MapMessage is sent over JMS directly, since HTTP only posts text or bytes.
            session.createProducer(queue).send(session.createMapMessage());
            assertEquals(406, get("Queue1").statusCode());
            // Delivery to the consumer needs the connection started; receiving it after the 406
            // proves it stayed queued.
            connection.start();
            assertTrue(session.createConsumer(queue).receive(1000) instanceof MapMessage);
        }
    }

    @Test
    void emptyQueueAnswersNoContent() throws Exception {
        // Expects every earlier test to have drained Queue1.
        assertEquals(204, get("Queue1", "Accept", "text/plain").statusCode());
    }

    @Test
    void unboundNamesAndMissingContentTypeAreRejected() throws Exception {
        assertEquals(400, post("NoSuchQueue", "x".getBytes(), "Content-Type", "text/plain").statusCode());
        // Only ConnectionFactory is bound, so naming QueueConnectionFactory explicitly is
        // rejected.
        assertEquals(400, post("Queue3?connectionFactoryName=QueueConnectionFactory", "x".getBytes(),
                "Content-Type", "text/plain").statusCode());
        assertEquals(415, post("Queue1", "x".getBytes()).statusCode());
    }

    @Test
    void messagesSentWhileListeningArriveAsEventsWithTheirIds() throws Exception {
        // Both streams are opened before any post, so the listeners exist when the messages
        // arrive.
        try (Stream<String> events = client.send(request("Queue2/events").build(), BodyHandlers.ofLines()).body();
                Stream<String> otherEvents = client.send(request("Queue3/events").build(), BodyHandlers.ofLines()).body()) {
            // Sent to Queue3 only, so it must not show up on Queue2's stream.
            post("Queue3", "elsewhere".getBytes(), "Content-Type", "text/plain");
            post("Queue2", "first".getBytes(), "Content-Type", "text/plain");
            post("Queue2", "second".getBytes(), "Content-Type", "text/plain");
            // Blank separator lines are dropped and four lines kept, an id and a data line for
            // each of the two messages; the timeout interrupts a read that would otherwise block
            // forever.
            String received = assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> events.filter(line -> !line.isEmpty()).limit(4).collect(Collectors.joining("\n")));
            assertTrue(received.matches("id: ID:\\S+\ndata: first\nid: ID:\\S+\ndata: second"), received);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownClosesConnectionsAndEventStreams() throws Exception {
        // Leaves an open JMS connection behind the HTTP resource, so shutdown has something to
        // close.
        post("Queue1", "bye".getBytes(), "Content-Type", "text/plain");
        get("Queue1");
        HttpResponse<Stream<String>> events = client.send(request("Queue2/events").build(), BodyHandlers.ofLines());
        BrokerService broker = BrokerRegistry.getInstance().lookup("localhost");
        assertTrue(broker.getRegionBroker().getClients().length > 0);

        // Only the web application stops; the server itself stops in stop.
        webApp.stop();

        // count returns only when the stream ends, and no event was sent, so it must be 0 before
        // the timeout.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> events.body().count()));
        assertEquals(0, broker.getRegionBroker().getClients().length);
    }
}
