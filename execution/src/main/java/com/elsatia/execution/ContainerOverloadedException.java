/*
 * ExecutionException subtype with no extra state, built from nothing, from a message, or from a
 * message and a cause.
 */
package com.elsatia.execution;

public class ContainerOverloadedException extends ExecutionException {

    private static final long serialVersionUID = 20111117L;

    public ContainerOverloadedException() {
        super();
    }

    public ContainerOverloadedException(String msg) {
        super(msg);
    }

    public ContainerOverloadedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
