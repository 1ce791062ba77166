/*
 * Maps XMLGregorianCalendar to JSON for Gson. Writing produces a UTC ISO-8601 instant string, and
 * reading turns a string or number of epoch milliseconds into a UTC calendar. Null passes through
 * as null.
 */
package eu.zalrobex.client;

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

class XMLGregorianCalendarAdapter extends TypeAdapter<XMLGregorianCalendar> {

    @Override
    public void write(JsonWriter jsonWriter, XMLGregorianCalendar xmlGregorianCalendar) throws IOException {
        if (xmlGregorianCalendar == null) {
            jsonWriter.nullValue();
            return;
        }
        // ISO_INSTANT prints fractional seconds only when they are non-zero, in groups of three
        // digits.
        jsonWriter.value(DateTimeFormatter.ISO_INSTANT.format(xmlGregorianCalendar.toGregorianCalendar().toInstant()));
    }

    @Override
    public XMLGregorianCalendar read(JsonReader jsonReader) throws IOException {

        switch (jsonReader.peek()) {
            case NULL:
                // Consumes the null token so the reader moves on.
                jsonReader.nextNull();
                return null;
            default:
                String date = jsonReader.nextString();
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // parseLong needs a base-10 long: "1500" means 1.5 s after the epoch in UTC, while
                // text such as an ISO timestamp throws NumberFormatException.
                cal.setTimeInMillis(Long.parseLong(date));
                try {
                    return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
                } catch (DatatypeConfigurationException e) {
                    // If no DatatypeFactory can be created, the stack trace is printed and the
                    // field reads as null.
                    e.printStackTrace();
                    return null;
                }
        }

    }
}
