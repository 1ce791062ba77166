/*
 * Sends port call messages to a remote state-update service through a generated StateupdateApi
 * client. Both constructors fill the connection fields and then call initiateAPI, which builds the
 * HTTP client over the JVM's default SSL context and attaches credentials as default headers. The
 * Properties constructor chooses authentication first: certificate stores, set as JVM-wide system
 * properties, or, only if those are incomplete, user id, password and api key headers. The list
 * sendUpdate calls the single-message sendUpdate for each element, which validates the message and
 * then either sends it or, in dry run, skips it.
 */
package se.branotro.stm.zalrobex.connector.common;

import com.squareup.okhttp.OkHttpClient;

import eu.zalrobex.amss.client.ApiClient;
import eu.zalrobex.amss.client.ApiException;
import eu.zalrobex.amss.client.StateupdateApi;
import eu.zalrobex.messaging.PortCallMessage;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.jboss.util.Throwables;

import se.branotro.stm.zalrobex.connector.common.logger.ConnectorLogger;
import se.branotro.stm.zalrobex.connector.common.util.Exceptions.ConnectorInitException;
import se.branotro.stm.zalrobex.connector.common.util.PortCallMessageBuilder;

/**
 * Sends updates to the amss service on the zalrobex server. Authenticates
 * either with certificates or with header credentials.
 */
public class ZalroBexConnector {
    private static final Logger LOGGER = ConnectorLogger.getLogger(ZalroBexConnector.class.getCanonicalName());
    /**
     * Fallback connect timeout in milliseconds, used when stm.timeout is absent or not an integer.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;

    private String baseUrl;
    private String userId;
    private String password;
    private String apiKey;
    /**
     * When true, the single-message sendUpdate sends nothing and reports every message as not
     * sent.
     */
    private boolean dryRun;
    private String description;
    /**
     * Connect timeout in milliseconds, handed to ApiClient in initiateAPI.
     */
    private int timeout;

    /**
     * Built by initiateAPI at the end of each constructor; every send goes through it.
     */
    private StateupdateApi stateupdateApi;

    /**
     * Use a Properties instance as configuration
     * 
     * @param properties    All config parameters in a Properties instance
     * @param description   an id to use in log messages to make it easier to tell
     *                      apart log messages from different connectors
     * @throws ConnectorInitException 
     */
    public ZalroBexConnector(Properties properties, String description) throws ConnectorInitException {
        // A missing stm.host leaves baseUrl null, and initiateAPI still passes that to
        // setBasePath.
        baseUrl = properties.getProperty("stm.host", null);

        // Certificate authentication is tried first. Because || short-circuits, the header
        // properties are read only when a certificate property is missing, so with certificates
        // the userId, password and apiKey fields stay null. If both methods fail, the connector is
        // not built.
        if(!(initiateCertificate(properties) || initiateHeaders(properties))) {
        	throw new ConnectorInitException("No authentication set up");
        }

        try {
            // Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" give
            // false.
            dryRun = Boolean.valueOf(properties.getProperty("stm.dryrun", Boolean.FALSE.toString()));
        } catch (Exception e) {
            LOGGER.warning("Failed to parse dryrun as a boolean for endpoint url: " +baseUrl);
            dryRun = false;
        }

        try {
            // Text such as "10s" makes Integer.valueOf throw NumberFormatException, and the catch
            // then falls back to 10000 ms.
            timeout = Integer.valueOf(properties.getProperty("stm.timeout", String.valueOf(DEFAULT_CONNECT_TIMEOUT_MS)));
        } catch (Exception e) {
            LOGGER.warning("Failed to parse timeout as an integer for endpoint url: "+ baseUrl);
            timeout = DEFAULT_CONNECT_TIMEOUT_MS;
        }

        // Must be set before initiateAPI, whose log line prints it.
        this.description = description;
        initiateAPI();
    }

    /**
     * Use provided parameters as configuration
     * 
     * @param baseUrl
     * @param userId
     * @param password
     * @param apiKey
     * @param dryRun        If <code>true</code>, will not send updates, only
     *                      log that sending was skipped.
     * @param description   an id to use in log messages to make it easier to tell
     *                      apart log messages from different connectors
     * @throws ConnectorInitException 
     */
    public ZalroBexConnector(String baseUrl, String userId, String password, String apiKey, boolean dryRun, String description) throws ConnectorInitException {
        // No properties are read here, so no certificate system properties are set and the
        // credentials go straight to the header fields.
        this.baseUrl = baseUrl;
        this.userId = userId;
        this.password = password;
        this.apiKey = apiKey;
        this.description = description;
        this.dryRun = dryRun;

        initiateAPI();
    }

    /**
     * Needs all three of stm.userid, stm.password and stm.apikey. The first missing one is logged
     * and false is returned with the fields left unchanged. The locals shadow the fields, hence
     * the this. assignments.
     */
    private boolean initiateHeaders(Properties properties) {
        String userId = properties.getProperty("stm.userid", null);
        String password = properties.getProperty("stm.password", null);
        String apiKey = properties.getProperty("stm.apikey", null);

        if(userId == null) {
        	LOGGER.warning("Missing property stm.userid");
        	return false;
        }
        if(password == null) {
        	LOGGER.warning("Missing property stm.password");
        	return false;
        }
        if(apiKey == null) {
        	LOGGER.warning("Missing property stm.apikey");
        	return false;
        }
        
        this.userId = userId;
        this.password = password;
        this.apiKey = apiKey;

        LOGGER.info(String.format("Using header authentication: %s = %s", "stm.userid", userId));
        return true;
	}

	/**
	 * Needs all four store properties. A missing one is logged by name, and false is returned
	 * before any system property is touched.
	 */
	private boolean initiateCertificate(Properties properties) {
        
        String trustStore = properties.getProperty("stm.trustStore",null);
        String trustStorePassword = properties.getProperty("stm.trustStorePassword",null);
        String keyStore = properties.getProperty("stm.keyStore",null);
        String keyStorePassword = properties.getProperty("stm.keyStorePassword",null);


        if(trustStore == null) {
        	LOGGER.warning("Missing property stm.trustStore");
        	return false;
        }
        if(trustStorePassword == null) {
        	LOGGER.warning("Missing property stm.trustStorePassword");
        	return false;
        }
        if(keyStore == null) {
        	LOGGER.warning("Missing property stm.keyStore");
        	return false;
        }
        if(keyStorePassword == null) {
        	LOGGER.warning("Missing property stm.keyStorePassword");
        	return false;
        }
        
        // These are process-wide JSSE settings shared by every connector in the JVM.
        // SSLContext.getDefault in initiateAPI reads them when the default context is first
        // created, so they must be set before that call.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        System.setProperty("javax.net.ssl.keyStore", keyStore);
        System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
  
        LOGGER.info(String.format("Using certificate authentication: %s = %s", "stm.keyStore", keyStore));
        return true;
	}

    /**
     * Throws ConnectorInitException only when no default SSLContext is available.
     */
    private void initiateAPI() throws ConnectorInitException {
        ApiClient connectorClient = new ApiClient();
        connectorClient.setBasePath(baseUrl);
        connectorClient.setConnectTimeout(timeout);
        
        SSLSocketFactory sslSocketFactory = null;
        try {
        	// The default context carries the key and trust stores from the javax.net.ssl system
        	// properties, which is how certificate authentication reaches the HTTP client.
        	sslSocketFactory = SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
        	LOGGER.severe(String.format("Failed to get SocketFactory: %s",Throwables.toString(e)));
        	throw new ConnectorInitException(e);
        }
        // A fresh OkHttpClient replaces the ApiClient's own client and uses the default socket
        // factory for TLS.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setSslSocketFactory(sslSocketFactory);
        connectorClient.setHttpClient(okHttpClient);

        // These headers are added for every connector; with certificate authentication their
        // values are null.
        connectorClient.addDefaultHeader("X-ZalroBex-UserId", userId);
        connectorClient.addDefaultHeader("X-ZalroBex-Password", password);
        connectorClient.addDefaultHeader("X-ZalroBex-ApiKey", apiKey);

        stateupdateApi = new StateupdateApi(connectorClient);

        // The api key is masked so it does not end up in the logs
        LOGGER.info(String.format("Properties for connector[%s]:%n host: %s,%n user id: %s,%n api key: %s %ntimeout: %d",
                description, baseUrl, userId, apiKey == null ? null : "****", timeout));
    }

    /**
     * A message is complete when it has a vessel id and a message id plus at least one of location
     * state, service state or message operation. For example, a message with both ids but all
     * three of those absent fails. Null is rejected.
     */
    private boolean checkPortCallMessage(PortCallMessage pcm) {
        if (pcm == null) return false;
        return pcm.getVesselId() != null
                && pcm.getMessageId() != null
                && (pcm.getLocationState() != null || pcm.getServiceState() != null || pcm.getMessageOperation() != null);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Send a list of messages
     * @param wrappedPortCallMessages
     * @return The number of successfully sent messages
     */
    public int sendUpdate(List<PortCallMessage> wrappedPortCallMessages) {
        // Counts only messages that the single-message sendUpdate reports as true, so incomplete
        // and dry-run messages add nothing. For 3 messages where one is incomplete and one raises
        // ApiException, the result is 1. A null list throws NullPointerException.
        int successfulMessagesSent = 0;
        for (PortCallMessage pcm : wrappedPortCallMessages) {
            try {
                LOGGER.finest(String.format("About to send PortCallMessage:%n%s", PortCallMessageBuilder.pcmToString(pcm)));
                if (sendUpdate(pcm)) {
                    successfulMessagesSent++;
                }
            } catch (ApiException e) {
                LOGGER.severe(String.format("Failed to send following update to connector[%s]: %s %nReason: %s %s: %s %nStacktrace: %s",
                        description, PortCallMessageBuilder.pcmToString(pcm), e.getCode(),
                        e.getMessage(), e.getResponseBody(),
                        Throwables.toString(e)));
            }
        }
        LOGGER.info(String.format("*** EXITING ZalroBexConnector[%s]", description));
        return successfulMessagesSent;
    }

    /**
     * Send a single message
     * @param portCallMessage
     * @return 'true', if the message was sent, 'false' otherwise.
     * @throws ApiException 
     */
    public boolean sendUpdate(PortCallMessage portCallMessage) throws ApiException {

        // Invalid messages are refused before any network call and count as not sent.
        if(!checkPortCallMessage(portCallMessage)) {
            LOGGER.severe(String.format("Incomplete PortCallMessage: %s. Will not attempt to send." +
                    " PortCallMessage values:%n%s", portCallMessage, PortCallMessageBuilder.pcmToString(portCallMessage)));
            return false;
        }

        if(!dryRun){
            LOGGER.info(String.format("Attempting to send PortCallMessage %s to connector[%s], host: %s.",
                    portCallMessage.getMessageId(), description, stateupdateApi.getApiClient().getBasePath()));
            // Do the real work
            stateupdateApi.sendMessage(portCallMessage);
            // Reached only when sendMessage returned without throwing; an ApiException propagates
            // to the caller instead of returning true.
            LOGGER.fine(String.format("PortCallMessage %s successfully sent to connector[%s], host: %s. ",
                    portCallMessage.getMessageId(), description, stateupdateApi.getApiClient().getBasePath()));
            return true;
        }else{
        	// Dry run returns false, so these messages count as not sent in the list overload.
        	LOGGER.info(String.format("Connector[%s] is in dry run mode. Will not attempt to send update.", description));
            return false;
        }
    }
}
