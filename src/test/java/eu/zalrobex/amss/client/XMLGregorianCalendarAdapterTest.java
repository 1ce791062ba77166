/*
 * Checks the Gson adapter factory that the client uses for XML calendars, both reading a location
 * state's time and writing it.
 */
package eu.zalrobex.amss.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.zalrobex.messaging.LocationState;

import org.junit.jupiter.api.Test;

class XMLGregorianCalendarAdapterTest {
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new XMLGregorianCalendarAdapterFactory()).create();

    @Test
    void readsEpochMillisecondsAndNull() {
        // A quoted string of digits is read as epoch milliseconds, so "1000" becomes one second
        // after the epoch. A JSON null gives a null time.
        assertEquals(1000, gson.fromJson("{\"time\":\"1000\"}", LocationState.class).getTime().toGregorianCalendar().getTimeInMillis());
        assertNull(gson.fromJson("{\"time\":null}", LocationState.class).getTime());
    }

    @Test
    void leavesOutNullCalendar() {
        // A null calendar field is left out, so an empty bean is written as {}.
        assertEquals("{}", gson.toJson(new LocationState()));
    }
}
