/*
 * Builds one vessel location message per vessel id given on the command line and hands the whole
 * list to a submission service whose connectors come from a properties file. The configuration has
 * to be loaded and the connectors added before submitUpdates is called.
 */
import eu.zalrobex.dto.ReferenceObject;
import eu.zalrobex.messaging.LocationState;
import eu.zalrobex.messaging.PortCallMessage;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;

import se.branotro.stm.zalrobex.connector.common.SubmissionService;
import se.branotro.util.Configuration;

/**
 * Sends one port call message per vessel id to every connector that a properties file activates.
 * Usage: SubmitExample <properties file> <vessel id>...
 */
public class SubmitExample {

    public static void main(String[] args) throws Exception {
        // With no arguments at all, args[0] throws before anything is sent.
        Configuration configuration = new Configuration(args[0]);
        SubmissionService submissionService = new SubmissionService();
        submissionService.addConnectors(configuration);

        List<PortCallMessage> messages = new ArrayList<>();
        // Starts at 1 because args[0] is the properties path; with only that argument the message
        // list stays empty.
        for (int i = 1; i < args.length; i++) {
            LocationState locationState = new LocationState();
            locationState.setReferenceObject(ReferenceObject.VESSEL);
            // Each message is stamped with the current time in the default time zone.
            locationState.setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
            PortCallMessage message = new PortCallMessage();
            message.setVesselId(args[i]);
            // A random UUID gives every message its own id, even when the same vessel id is given
            // twice.
            message.setMessageId(UUID.randomUUID().toString());
            message.setLocationState(locationState);
            messages.add(message);
        }
        submissionService.submitUpdates(messages);
    }
}
