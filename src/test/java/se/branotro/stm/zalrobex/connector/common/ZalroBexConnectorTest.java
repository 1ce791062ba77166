/*
 * Tests a single connector against a local mock HTTP server. It covers the credential headers and
 * JSON body the connector posts, how it reads its properties, and which messages it skips or
 * counts as failed. The message factory here is also used by the submission and builder tests, so
 * changing its fields changes what those tests expect.
 */
package se.branotro.stm.zalrobex.connector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import eu.zalrobex.amss.client.ApiException;
import eu.zalrobex.dto.ReferenceObject;
import eu.zalrobex.messaging.LocationState;
import eu.zalrobex.messaging.PortCallMessage;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.branotro.stm.zalrobex.connector.common.util.Exceptions.ConnectorInitException;

public class ZalroBexConnectorTest {
    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    /**
     * @return a complete message whose location state time is one second after the epoch
     */
    public static PortCallMessage message(String vesselId) throws Exception {
        // UTC and a fixed millisecond value keep the serialized time at 1970-01-01T00:00:01Z
        // whatever the machine's zone or clock.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(1000);
        LocationState locationState = new LocationState();
        locationState.setReferenceObject(ReferenceObject.VESSEL);
        locationState.setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar));
        PortCallMessage message = new PortCallMessage();
        message.setVesselId(vesselId);
        // The message id is derived from the vessel id, so messages for different vessels differ
        // in both.
        message.setMessageId("message-" + vesselId);
        message.setLocationState(locationState);
        return message;
    }

    /**
     * Host plus user id, password and API key is the baseline setup that the other tests change
     * one key at a time.
     */
    private Properties headerProperties() {
        Properties properties = new Properties();
        properties.setProperty("stm.host", "http://127.0.0.1:" + server.getPort());
        properties.setProperty("stm.userid", "user");
        properties.setProperty("stm.password", "secret");
        properties.setProperty("stm.apikey", "key");
        return properties;
    }

    @Test
    void sendsWithHeaderCredentials() throws Exception {
        server.enqueue(new MockResponse());

        assertTrue(new ZalroBexConnector(headerProperties(), "test").sendUpdate(message("IMO1")));

        RecordedRequest request = server.takeRequest();
        // The state update is sent as a POST to /stateupdate under the configured host.
        assertEquals("POST /stateupdate HTTP/1.1", request.getRequestLine());
        assertEquals("user", request.getHeader("X-ZalroBex-UserId"));
        assertEquals("secret", request.getHeader("X-ZalroBex-Password"));
        assertEquals("key", request.getHeader("X-ZalroBex-ApiKey"));
        // Null fields are left out of the JSON and the calendar is written as a UTC instant. The
        // expected string also fixes the field order.
        assertEquals("{\"vesselId\":\"IMO1\",\"messageId\":\"message-IMO1\","
                + "\"locationState\":{\"referenceObject\":\"VESSEL\",\"time\":\"1970-01-01T00:00:01Z\"}}",
                request.getBody().readUtf8());
    }

    @Test
    void sendsWithExplicitParameters() throws Exception {
        server.enqueue(new MockResponse());
        // The explicit constructor takes the same credentials as arguments, and the test expects
        // the same API key header.
        ZalroBexConnector connector = new ZalroBexConnector("http://127.0.0.1:" + server.getPort(),
                "user", "secret", "key", false, "test");

        assertTrue(connector.sendUpdate(message("IMO1")));
        assertEquals("key", server.takeRequest().getHeader("X-ZalroBex-ApiKey"));
    }

    @Test
    void refusesConfigurationWithoutAuthentication() {
        Properties properties = headerProperties();
        properties.remove("stm.apikey");

        // Removing only the API key must make construction itself fail, not the first send.
        assertThrows(ConnectorInitException.class, () -> new ZalroBexConnector(properties, "test"));
    }

    @Test
    void fallsBackToDefaultTimeoutWhenNotNumeric() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        // The handler is attached to the logger named after the connector class, so the test can
        // read what the connector logs while it is being built.
        Logger.getLogger(ZalroBexConnector.class.getCanonicalName()).addHandler(handler);
        Properties properties = headerProperties();
        // "soon" is not a number, so it cannot be parsed as a timeout.
        properties.setProperty("stm.timeout", "soon");

        new ZalroBexConnector(properties, "test");
        handler.flush();
        // The test expects the bad value to be replaced by the default of 10000 and logged, rather
        // than to fail construction.
        assertTrue(log.toString().contains("timeout: 10000"));
    }

    @Test
    void dryRunSendsNothing() throws Exception {
        Properties properties = headerProperties();
        // dryrun is the only key added to the baseline setup.
        properties.setProperty("stm.dryrun", "true");

        // The list overload returns how many messages were sent. In dry run that is 0, and no
        // request reaches the server.
        assertEquals(0, new ZalroBexConnector(properties, "test").sendUpdate(List.of(message("IMO1"))));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void doesNotSendIncompleteMessages() throws Exception {
        PortCallMessage noMessageId = message("IMO1");
        noMessageId.setMessageId(null);
        PortCallMessage noState = message("IMO1");
        noState.setLocationState(null);

        ZalroBexConnector connector = new ZalroBexConnector(headerProperties(), "test");
        // A missing vessel id, a missing message id, a message with no state part, and a null
        // entry are each expected to be skipped without an exception or a request.
        assertEquals(0, connector.sendUpdate(Arrays.asList(message(null), noMessageId, noState, null)));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void countsServerErrorAsNotSent() throws Exception {
        // Three answers are queued: one for the single send and two for the list send.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        ZalroBexConnector connector = new ZalroBexConnector(headerProperties(), "test");

        // The single-message overload passes the ApiException on, with the status code and
        // response body, instead of returning false.
        ApiException e = assertThrows(ApiException.class, () -> connector.sendUpdate(message("IMO1")));
        assertEquals(500, e.getCode());
        assertEquals("down", e.getResponseBody());
        // In the list overload the first message gets 500 and the second gets 200. The failure is
        // counted out rather than thrown, which gives 1.
        assertEquals(1, connector.sendUpdate(List.of(message("IMO1"), message("IMO2"))));
    }
}
