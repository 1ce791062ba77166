package se.branotro.stm.zalrobex.connector.common.logger;

import java.util.logging.Logger;

/**
 * Hands out the loggers of the connector classes.
 */
public class ConnectorLogger {

    public static Logger getLogger(String name) {
        // java.util.logging gives one shared logger per name, so handlers added to that name
        // elsewhere apply here.
        return Logger.getLogger(name);
    }
}
