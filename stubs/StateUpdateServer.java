/*
 * A stand-in for the AMSS state update service of the zalrobex server, which can't be had here.
 * It listens on 127.0.0.1, prints the JSON body of each POST to a path ending in /stateupdate on
 * one line and answers 200; an empty body gets 400, another path 404.
 *
 * Header mode:      java stubs/StateUpdateServer.java <port> <userId> <password> <apiKey>
 *                   (plain HTTP; a request whose X-ZalroBex headers don't all match gets 401)
 * Certificate mode: java stubs/StateUpdateServer.java <port> --tls <keyStore> <keyStorePassword>
 *                   <trustStore> <trustStorePassword>
 *                   (HTTPS with PKCS12 stores; needs a client certificate that the trust store holds)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StateUpdateServer {

    public static void main(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        boolean tls = "--tls".equals(args[1]);
        HttpServer server;
        if (tls) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[2], args[3], args[4], args[5])) {
                @Override
                public void configure(HttpsParameters parameters) {
                    parameters.setNeedClientAuth(true);
                }
            });
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            if (!tls && !(header(exchange, "UserId", args[1]) && header(exchange, "Password", args[2])
                    && header(exchange, "ApiKey", args[3]))) {
                status = 401;
            } else if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/stateupdate")) {
                status = 404;
            } else if (body.isEmpty()) {
                status = 400;
            } else {
                System.out.println(body.replaceAll("\\R", " "));
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.printf("State update stand-in listening on %s (%s)%n", address, tls ? "HTTPS" : "HTTP");
    }

    private static boolean header(HttpExchange exchange, String name, String expected) {
        return Objects.equals(expected, exchange.getRequestHeaders().getFirst("X-ZalroBex-" + name));
    }

    private static SSLContext sslContext(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword)
            throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(keyStore, keyStorePassword), keyStorePassword.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(load(trustStore, trustStorePassword));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static KeyStore load(String path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }
}
