package com.elsatia.execution;

import java.io.Serializable;
import java.util.Objects;

/**
 * Encapsulation of a request to cancel the specified execution or all executions that are a child
 * of the specified parent.
 */
public final class CancellationRequest implements Serializable {

    /**
     * Changing this value breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = 20110526L;

    /**
     * Account id where this execution started. Used to identify the account where the job is initiated
     */
    private final String _accountId;

    /**
     * The execution id to cancel if nonempty
     */
    private final String _executionId;

    /**
     * If the execution id is empty, then the parent execution id to cancel. Used to terminate a subprocess.
     */
    private final String _parentExecutionId;

    /**
     * The reason for the cancellation.
     */
    private final String _reason;

    /**
     * Values are stored as given. Empty strings mark an unused execution id or parent id.
     */
    public CancellationRequest(String accountId, String executionId, String parentExecutionId,
                               String reason) {
        _accountId = accountId;
        _executionId = executionId;
        _parentExecutionId = parentExecutionId;
        _reason = reason;
    }

    public String getAccountId() {
        return _accountId;
    }

    public String getExecutionId() {
        return _executionId;
    }

    public String getParentExecutionId() {
        return _parentExecutionId;
    }

    public String getReason() {
        return _reason;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CancellationRequest that = (CancellationRequest) o;
        // The account id, execution id and parent execution id must be non-null here or equals
        // throws. The reason may be null.
        return _accountId.equals(that._accountId) &&
                _executionId.equals(that._executionId) &&
                _parentExecutionId.equals(that._parentExecutionId) &&
                Objects.equals(_reason, that._reason);
    }

    @Override
    public int hashCode() {
        // Tolerates null fields and agrees with equals.
        return Objects.hash(_accountId, _executionId, _parentExecutionId, _reason);
    }
}
