/*
 * Pairs a worker token string with the time it started, which defaults to the current time.
 */
package com.elsatia.execution;

import java.time.OffsetDateTime;
import java.util.Objects;

public class WorkerToken {
    private final String _token;
    private final OffsetDateTime _startedAt;

    public WorkerToken(String token) {
        this(token, OffsetDateTime.now());
    }

    public WorkerToken(String token, OffsetDateTime startedAt) {
        _token = token;
        _startedAt = startedAt;
    }

    public String getToken() {
        return _token;
    }

    public OffsetDateTime getStartedAt() {
        // Truncated to whole seconds
        return _startedAt.withNano(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkerToken that = (WorkerToken) o;
        // Equality and hashing both use the start time truncated to whole seconds, so tokens with
        // the same string started at 10:00:00.250 and 10:00:00.900 are equal and hash alike.
        return _token.equals(that._token) &&
                Objects.equals(getStartedAt(), that.getStartedAt());
    }

    @Override
    public int hashCode() {
        return Objects.hash(_token, getStartedAt());
    }
}
