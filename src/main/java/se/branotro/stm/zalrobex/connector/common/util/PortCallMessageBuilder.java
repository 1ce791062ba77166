/*
 * Makes independent copies of port call messages and renders them as labeled text. copy rebuilds
 * each nested state object field by field and clones its calendar through a private overload, so
 * changing a copy's time cannot alter the source. pcmToString reads the same fields, so two
 * messages with equal values give equal text.
 */
package se.branotro.stm.zalrobex.connector.common.util;

import eu.zalrobex.messaging.LocationState;
import eu.zalrobex.messaging.MessageOperation;
import eu.zalrobex.messaging.PortCallMessage;
import eu.zalrobex.messaging.ServiceState;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Copies port call messages and writes them as readable text.
 */
public class PortCallMessageBuilder {

    /**
     * @return a deep copy that shares no part or calendar with the original, or null for null
     */
    public static PortCallMessage copy(PortCallMessage pcm) {
        if (pcm == null) return null;
        PortCallMessage copy = new PortCallMessage();
        copy.setVesselId(pcm.getVesselId());
        copy.setMessageId(pcm.getMessageId());
        // Each optional part is copied only when present, so an absent part stays null in the copy
        // instead of becoming an empty object.
        if (pcm.getLocationState() != null) {
            LocationState locationState = new LocationState();
            locationState.setReferenceObject(pcm.getLocationState().getReferenceObject());
            // Calendars are mutable, so the time is cloned instead of shared. The other fields are
            // passed on by reference.
            locationState.setTime(copy(pcm.getLocationState().getTime()));
            copy.setLocationState(locationState);
        }
        if (pcm.getServiceState() != null) {
            ServiceState serviceState = new ServiceState();
            serviceState.setServiceObject(pcm.getServiceState().getServiceObject());
            serviceState.setTime(copy(pcm.getServiceState().getTime()));
            copy.setServiceState(serviceState);
        }
        if (pcm.getMessageOperation() != null) {
            MessageOperation messageOperation = new MessageOperation();
            messageOperation.setOperation(pcm.getMessageOperation().getOperation());
            copy.setMessageOperation(messageOperation);
        }
        return copy;
    }

    private static XMLGregorianCalendar copy(XMLGregorianCalendar time) {
        // A null time stays null; clone returns Object, hence the cast.
        return time == null ? null : (XMLGregorianCalendar) time.clone();
    }

    /**
     * @return the message's values, one per line, or "null" for a null message
     */
    public static String pcmToString(PortCallMessage pcm) {
        // A null message gives the string "null" rather than an exception.
        if (pcm == null) return "null";
        LocationState locationState = pcm.getLocationState();
        ServiceState serviceState = pcm.getServiceState();
        MessageOperation messageOperation = pcm.getMessageOperation();
        // %n is the platform line separator, so the text has five labeled lines. An absent part
        // prints as null, and a present one as its object, " at ", then the calendar's text.
        return String.format("vesselId: %s%nmessageId: %s%nlocationState: %s%nserviceState: %s%nmessageOperation: %s",
                pcm.getVesselId(), pcm.getMessageId(),
                locationState == null ? null : locationState.getReferenceObject() + " at " + locationState.getTime(),
                serviceState == null ? null : serviceState.getServiceObject() + " at " + serviceState.getTime(),
                messageOperation == null ? null : messageOperation.getOperation());
    }
}
