package eu.zalrobex.amss.client;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Supplies the XMLGregorianCalendar adapter to Gson.
 */
class XMLGregorianCalendarAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Matches only the exact type name, so subtypes of XMLGregorianCalendar are not served by
        // this adapter.
        if ("javax.xml.datatype.XMLGregorianCalendar".equals(typeToken.getType().getTypeName())) {
            return (TypeAdapter<T>) new XMLGregorianCalendarAdapter();
        }
        // Returning null tells Gson this factory does not handle the type.
        return null;
    }
}
