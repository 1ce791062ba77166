package eu.zalrobex.amss.client;

/**
 * A call to the amss service failed: the server answered with an error, or it could not be reached.
 */
public class ApiException extends Exception {
    private int code;
    private String responseBody;

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    /**
     * Leaves code 0 and responseBody null, and takes its message from the cause.
     */
    public ApiException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the HTTP status code, or 0 if no answer came
     */
    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
