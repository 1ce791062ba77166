/*
 * Checks that a connector configured with key and trust stores reaches an HTTPS server that
 * demands a client certificate, and that the posted body carries the message. The connector is
 * built before the server takes its SSL context, so the server is set up from the same store
 * settings the connector applied. The body is checked only after the server has stopped.
 */
package se.branotro.stm.zalrobex.connector.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (Surefire reuseForks=false): the connector sets the JVM-wide
 * javax.net.ssl system properties that the default SSLContext is built from.
 */
class ZalroBexConnectorCertificateTest {

    @Test
    void sendsOverHttpsWithClientCertificate() throws Exception {
        // A copy-on-write list is used because the handler runs on a server thread while the test
        // thread reads the list.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, which is read back to build the host URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stateupdate", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // One self-signed certificate for localhost serves as both sides' key and trust.
        String store = "src/test/resources/localhost.p12";
        Properties properties = new Properties();
        properties.setProperty("stm.host", "https://localhost:" + server.getAddress().getPort());
        properties.setProperty("stm.trustStore", store);
        properties.setProperty("stm.trustStorePassword", "changeit");
        properties.setProperty("stm.keyStore", store);
        properties.setProperty("stm.keyStorePassword", "changeit");
        // Building the connector first applies its store settings before any default SSL context
        // is requested below.
        ZalroBexConnector connector = new ZalroBexConnector(properties, "test");

        // The default context taken here holds the same key and trust material that the connector
        // uses.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()) {
            @Override
            public void configure(HttpsParameters parameters) {
                // Requiring client authentication makes the handshake fail unless the connector
                // presents a certificate from its key store.
                parameters.setNeedClientAuth(true);
            }
        });
        server.start();
        try {
            assertTrue(connector.sendUpdate(ZalroBexConnectorTest.message("IMO1")));
        } finally {
            // Stopping the server in finally frees the port even if the send fails.
            server.stop(0);
        }
        // bodies.get(0) throws if no request reached the handler, which fails the test as well.
        assertTrue(bodies.get(0).contains("\"vesselId\":\"IMO1\""));
    }
}
