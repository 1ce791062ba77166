/*
 * Exercises the submission service against two local mock HTTP servers. It covers building
 * connectors from a properties file, layering prefix settings over global ones, and sending every
 * message to every connector. Each test gets fresh servers on free ports and a temporary directory
 * for its properties file. The servers are shut down after each test, so queued responses cannot
 * carry over into the next one.
 */
package se.branotro.stm.zalrobex.connector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.branotro.stm.zalrobex.connector.common.ZalroBexConnectorTest.message;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.branotro.util.Configuration;

class SubmissionServiceTest {
    private final MockWebServer first = new MockWebServer();
    private final MockWebServer second = new MockWebServer();

    @TempDir
    Path directory;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with getPort.
        first.start(InetAddress.getByName("127.0.0.1"), 0);
        second.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterEach
    void stop() throws Exception {
        first.shutdown();
        second.shutdown();
    }

    private Configuration configuration(String... lines) throws Exception {
        Path file = directory.resolve("connector.properties");
        // Each string is written as its own line, so each argument becomes one properties entry.
        Files.write(file, List.of(lines));
        return new Configuration(file.toString());
    }

    private static ZalroBexConnector connector(MockWebServer server) throws Exception {
        // Builds a connector straight from a host and credentials, bypassing the configuration
        // file.
        return new ZalroBexConnector("http://127.0.0.1:" + server.getPort(), "user", "secret", "key", false, "test");
    }

    @Test
    void addsOneConnectorPerActivePrefixWithCredentials() throws Exception {
        // Only one response is queued because only the second connector sends in this test.
        first.enqueue(new MockResponse());
        SubmissionService service = new SubmissionService();
        // Prefixes a and b carry full credentials and c only a user id. All three share the global
        // host, so every request goes to the first server.
        service.addConnectors(configuration(
                "global.stm.activeprefixes=a, b, c",
                "global.stm.host=http://127.0.0.1:" + first.getPort(),
                "a.stm.userid=a", "a.stm.password=secret", "a.stm.apikey=key",
                "b.stm.userid=b", "b.stm.password=secret", "b.stm.apikey=key",
                "c.stm.userid=c"));

        // The test expects the connectors in prefix order, each described by its prefix, with c
        // left out because its credentials are partial.
        assertEquals(List.of("a", "b"),
                service.getConnectors().stream().map(ZalroBexConnector::getDescription).collect(Collectors.toList()));
        assertTrue(service.getConnectors().get(1).sendUpdate(message("IMO1")));
        // The user id header shows that the second connector sent with its own prefix's
        // credentials, not those of the first.
        assertEquals("b", first.takeRequest().getHeader("X-ZalroBex-UserId"));
    }

    @Test
    void addsNoConnectorWithoutActivePrefixes() throws Exception {
        SubmissionService service = new SubmissionService();
        // Credentials sit under global but activeprefixes is absent, and the test expects that to
        // yield no connector at all.
        service.addConnectors(configuration("global.stm.host=http://127.0.0.1:" + first.getPort(),
                "global.stm.userid=user", "global.stm.password=secret", "global.stm.apikey=key"));

        assertTrue(service.getConnectors().isEmpty());
    }

    @Test
    void prefixKeyOverridesGlobalKey() throws Exception {
        // rebase copies global keys first and a's keys second, so stm.timeout ends as "2" over
        // "1". stm.host, which is set only under global, comes through as "h".
        Properties properties = configuration("global.stm.timeout=1", "global.stm.host=h", "a.stm.timeout=2")
                .rebase("global", "a");

        assertEquals("2", properties.getProperty("stm.timeout"));
        assertEquals("h", properties.getProperty("stm.host"));
    }

    @Test
    void submitsEveryMessageToEveryConnector() throws Exception {
        // Three responses per server cover the two messages of the first submission and the one of
        // the second. The first server answers 500 every time.
        for (int i = 0; i < 3; i++) {
            first.enqueue(new MockResponse().setResponseCode(500));
            second.enqueue(new MockResponse());
        }
        SubmissionService service = new SubmissionService();
        service.addConnector(connector(first));
        service.addConnector(connector(second));

        service.submitUpdates(List.of(message("IMO1"), message("IMO2")));
        // Counts are read right after the call without waiting, so the test relies on the sends
        // having finished when submitUpdates returns. The first server's 500 answers must not stop
        // its second message or the other connector.
        assertEquals(2, first.getRequestCount());
        assertEquals(2, second.getRequestCount());

        // A service without an executor makes a new pool for each submission.
        service.submitUpdates(List.of(message("IMO3")));
        // Three is the two earlier requests plus IMO3, so the service still accepts a submission
        // after the first one has finished.
        assertEquals(3, second.getRequestCount());
    }

    @Test
    void submitsThroughGivenExecutorService() throws Exception {
        first.enqueue(new MockResponse());
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        SubmissionService service = new SubmissionService(executorService);
        service.addConnector(connector(first));

        service.submitUpdates(List.of(message("IMO1")));
        // With a caller's executor the test waits up to ten seconds instead of counting at once,
        // since the send may still be running when submitUpdates returns.
        assertNotNull(first.takeRequest(10, TimeUnit.SECONDS));
        // The test shuts down the executor it created.
        executorService.shutdown();
    }
}
