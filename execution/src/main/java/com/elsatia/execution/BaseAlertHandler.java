package com.elsatia.execution;

/**
 * A base implementation of the {@link AlertHandler} that sends no alerts and holds no resources.
 *
 */
public class BaseAlertHandler implements AlertHandler {

    /**
     * Returning false means test-mode runs never send alerts through this base handler. Subclasses
     * override it to change that.
     */
    @Override
    public boolean doesTestModeAlerts() {
        return false;
    }

    @Override
    public void sendAlert(final AlertRecord alertRecord) {
        // no implementation in base
    }

    @Override
    public void close() {
        // no implementation in base
    }

}
