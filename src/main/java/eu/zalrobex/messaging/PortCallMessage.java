package eu.zalrobex.messaging;

/**
 * A port call message for the amss state update service: a vessel, a message id and at least one
 * of location state, service state or message operation.
 */
public class PortCallMessage {
    /**
     * ZalroBexConnectorTest matches the sent JSON as exact text, with keys in this field order, so
     * reordering or renaming these fields breaks it.
     */
    private String vesselId;
    private String messageId;
    private LocationState locationState;
    private ServiceState serviceState;
    private MessageOperation messageOperation;

    public String getVesselId() {
        return vesselId;
    }

    /**
     * The setters check nothing. The connector tests show that a message lacking a vessel id, a
     * message id or any state is not sent.
     */
    public void setVesselId(String vesselId) {
        this.vesselId = vesselId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public LocationState getLocationState() {
        return locationState;
    }

    public void setLocationState(LocationState locationState) {
        this.locationState = locationState;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    public MessageOperation getMessageOperation() {
        return messageOperation;
    }

    public void setMessageOperation(MessageOperation messageOperation) {
        this.messageOperation = messageOperation;
    }
}
