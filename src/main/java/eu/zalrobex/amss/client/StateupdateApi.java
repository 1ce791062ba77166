package eu.zalrobex.amss.client;

import eu.zalrobex.messaging.PortCallMessage;

/**
 * The state update operation of the amss service.
 */
public class StateupdateApi {
    private ApiClient apiClient;

    public StateupdateApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Sends a port call message to the base path + "/stateupdate".
     * @throws ApiException if the server answers with an error or cannot be reached
     */
    public void sendMessage(PortCallMessage portCallMessage) throws ApiException {
        // The base path is read from the shared client at each call, so changing it there
        // redirects this api too.
        apiClient.post("/stateupdate", portCallMessage);
    }
}
