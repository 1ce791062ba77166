package eu.zalrobex.amss.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What every call to the amss service shares: the base path, the HTTP client, the default headers
 * and the Gson that writes request bodies.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String basePath;
    private int connectTimeout;
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Keeps insertion order, and adding a name again replaces its value, so each header goes out
     * once.
     */
    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
    /**
     * With the factory, calendars go out as text such as "1970-01-01T00:00:01Z", as
     * ZalroBexConnectorTest expects.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new XMLGregorianCalendarAdapterFactory()).create();

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * @param milliseconds connect timeout, also applied to a client set later
     */
    public void setConnectTimeout(int milliseconds) {
        // Kept so that setHttpClient can apply it to a replacement client.
        connectTimeout = milliseconds;
        httpClient.setConnectTimeout(milliseconds, TimeUnit.MILLISECONDS);
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        // Before any setConnectTimeout the field is 0, and the new client then gets 0.
        setConnectTimeout(connectTimeout);
    }

    /**
     * Adds a header to every request. A null value is sent empty.
     */
    public void addDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value == null ? "" : value);
    }

    /**
     * POSTs the body as JSON to the base path + path.
     * @throws ApiException on an answer that is not 2xx, or on an I/O failure
     */
    void post(String path, Object body) throws ApiException {
        Request.Builder request = new Request.Builder().url(basePath + path)
                .post(RequestBody.create(JSON, gson.toJson(body)));
        defaultHeaders.forEach(request::header);
        try {
            Response response = httpClient.newCall(request.build()).execute();
            // Read before the status check so that an error answer's body, such as "down" in
            // ZalroBexConnectorTest, reaches the exception.
            String responseBody = response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message(), responseBody);
            }
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
