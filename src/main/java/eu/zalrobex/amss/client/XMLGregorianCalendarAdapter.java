/*
 * Converts XMLGregorianCalendar values to and from JSON for Gson. The write method emits the
 * instant as ISO-8601 text in UTC, while the read method expects a count of epoch milliseconds. A
 * JSON null maps to a null value in both directions.
 */
package eu.zalrobex.amss.client;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Writes XMLGregorianCalendar values as ISO instants and reads them from epoch milliseconds.
 */
class XMLGregorianCalendarAdapter extends TypeAdapter<XMLGregorianCalendar> {

    @Override
    public void write(JsonWriter jsonWriter, XMLGregorianCalendar xmlGregorianCalendar) throws IOException {
        if (xmlGregorianCalendar == null) {
            jsonWriter.nullValue();
            return;
        }
        // The calendar becomes an Instant, and ISO_INSTANT prints it in UTC, so any offset is
        // normalized and the text ends in Z.
        jsonWriter.value(DateTimeFormatter.ISO_INSTANT.format(xmlGregorianCalendar.toGregorianCalendar().toInstant()));
    }

    @Override
    public XMLGregorianCalendar read(JsonReader jsonReader) throws IOException {

        switch (jsonReader.peek()) {
            case NULL:
                // The null token must be consumed so the reader advances past it.
                jsonReader.nextNull();
                return null;
            default:
                // nextString also accepts a JSON number and returns its text; an object or array
                // token makes it throw IllegalStateException.
                String date = jsonReader.nextString();
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // "1500" sets the calendar to 1.5 s after the epoch, while non-numeric text makes
                // parseLong throw NumberFormatException.
                cal.setTimeInMillis(Long.parseLong(date));
                try {
                    return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
                } catch (DatatypeConfigurationException e) {
                    // If no DatatypeFactory implementation can be created, the value reads as null
                    // instead of raising an exception.
                    e.printStackTrace();
                    return null;
                }
        }

    }
}
