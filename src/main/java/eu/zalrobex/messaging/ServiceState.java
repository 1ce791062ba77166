/*
 * Pairs a service object, held as a free string rather than a fixed type, with the time of its
 * state. It is a mutable bean whose fields stay null until set.
 */
package eu.zalrobex.messaging;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The state of a service at a given time.
 */
public class ServiceState {
    private String serviceObject;
    private XMLGregorianCalendar time;

    public String getServiceObject() {
        return serviceObject;
    }

    public void setServiceObject(String serviceObject) {
        this.serviceObject = serviceObject;
    }

    public XMLGregorianCalendar getTime() {
        return time;
    }

    public void setTime(XMLGregorianCalendar time) {
        this.time = time;
    }
}
