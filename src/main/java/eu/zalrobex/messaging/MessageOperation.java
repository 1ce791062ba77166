package eu.zalrobex.messaging;

/**
 * An operation on an earlier message.
 */
public class MessageOperation {
    /**
     * Any text is taken, such as "CANCEL" in PortCallMessageBuilderTest.
     */
    private String operation;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
