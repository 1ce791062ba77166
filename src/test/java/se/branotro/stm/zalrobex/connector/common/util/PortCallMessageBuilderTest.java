/*
 * Checks that copy yields a message with the same text as its source while every nested object and
 * calendar is a new instance. The source is given all three optional parts so that each branch of
 * copy runs.
 */
package se.branotro.stm.zalrobex.connector.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import eu.zalrobex.messaging.MessageOperation;
import eu.zalrobex.messaging.PortCallMessage;
import eu.zalrobex.messaging.ServiceState;

import org.junit.jupiter.api.Test;

import se.branotro.stm.zalrobex.connector.common.ZalroBexConnectorTest;

class PortCallMessageBuilderTest {

    @Test
    void copySharesNoObjectWithOriginal() throws Exception {
        PortCallMessage original = ZalroBexConnectorTest.message("IMO1");
        ServiceState serviceState = new ServiceState();
        serviceState.setServiceObject("PILOTAGE");
        // Both parts share one calendar object, which checks that each part's time is cloned on
        // its own path.
        serviceState.setTime(original.getLocationState().getTime());
        original.setServiceState(serviceState);
        MessageOperation messageOperation = new MessageOperation();
        messageOperation.setOperation("CANCEL");
        original.setMessageOperation(messageOperation);

        PortCallMessage copy = PortCallMessageBuilder.copy(original);

        // Equal text shows every value survived the copy, and the assertNotSame checks below show
        // that nothing is shared.
        assertEquals(PortCallMessageBuilder.pcmToString(original), PortCallMessageBuilder.pcmToString(copy));
        assertNotSame(original.getLocationState(), copy.getLocationState());
        assertNotSame(original.getLocationState().getTime(), copy.getLocationState().getTime());
        assertNotSame(original.getServiceState(), copy.getServiceState());
        assertNotSame(original.getServiceState().getTime(), copy.getServiceState().getTime());
        assertNotSame(original.getMessageOperation(), copy.getMessageOperation());
    }
}
