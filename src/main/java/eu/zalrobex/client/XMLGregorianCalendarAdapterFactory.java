/*
 * Gives Gson the calendar adapter only for the exact XMLGregorianCalendar type; returning null
 * lets Gson try its other factories.
 */
package eu.zalrobex.client;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class XMLGregorianCalendarAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // This compares type names, so a field declared as an implementation subclass does not
        // match.
        if ("javax.xml.datatype.XMLGregorianCalendar".equals(typeToken.getType().getTypeName())) {
            return (TypeAdapter<T>) new XMLGregorianCalendarAdapter();
        }
        return null;
    }
}
