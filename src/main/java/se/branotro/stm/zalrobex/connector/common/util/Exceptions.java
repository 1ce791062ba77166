package se.branotro.stm.zalrobex.connector.common.util;

/**
 * Exceptions of the connector classes.
 */
public class Exceptions {

    /**
     * A connector could not be set up from its configuration.
     */
    public static class ConnectorInitException extends Exception {

        /**
         * ZalroBexConnectorTest expects this type when a configuration lacks the api key.
         */
        public ConnectorInitException(String message) {
            super(message);
        }

        public ConnectorInitException(Throwable cause) {
            super(cause);
        }
    }
}
