/*
 * Checks that this package's XML calendar adapter writes a null calendar as the JSON literal null.
 */
package eu.zalrobex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLGregorianCalendarAdapterTest {

    @Test
    void writesNullCalendarAsNull() {
        assertEquals("null", new XMLGregorianCalendarAdapter().toJson(null));
    }
}
