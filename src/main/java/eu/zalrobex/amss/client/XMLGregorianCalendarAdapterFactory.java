package eu.zalrobex.amss.client;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Supplies the XMLGregorianCalendar adapter to Gson.
 */
class XMLGregorianCalendarAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Serves XMLGregorianCalendar and its subtypes, such as the runtime type of a field's value.
        if (XMLGregorianCalendar.class.isAssignableFrom(typeToken.getRawType())) {
            return (TypeAdapter<T>) new XMLGregorianCalendarAdapter();
        }
        // Returning null tells Gson this factory does not handle the type.
        return null;
    }
}
