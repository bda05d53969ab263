package com.elsatia.execution;

/**
 * A handler for sending alerts that are {@link AlertRecord}s.
 *
 */
public interface AlertHandler {

    /**
     * Returns whether this handler sends alerts in test mode.
     *
     * @return true if this handler sends alerts in test mode, false otherwise
     */
    boolean doesTestModeAlerts();

    /**
     * Sends an alert.
     *
     * @param alertRecord  the alert record to send
     */
    void sendAlert(AlertRecord alertRecord);

    /**
     * Closes the alert handler, releasing any resources.
     */
    void close();

}
