/*
 * Holds a reference object and the time it was at its location, as a mutable bean with plain
 * getters and setters. Both fields stay null until they are set.
 */
package eu.zalrobex.messaging;

import eu.zalrobex.dto.ReferenceObject;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Where a reference object is at a given time.
 */
public class LocationState {
    private ReferenceObject referenceObject;
    private XMLGregorianCalendar time;

    public ReferenceObject getReferenceObject() {
        return referenceObject;
    }

    public void setReferenceObject(ReferenceObject referenceObject) {
        this.referenceObject = referenceObject;
    }

    public XMLGregorianCalendar getTime() {
        return time;
    }

    public void setTime(XMLGregorianCalendar time) {
        this.time = time;
    }
}
