package com.elsatia.execution;

/**
 * This class holds the execution initiation options.
 * 
 *
 */
public enum ExecutionInitiationMode
{
	/**
	 * Execution initiation mode: Execute Now. It indicates that the execution is
	 * initiated manually from the Atom Web UI
	 */
    EXEC_MANUAL("exec_manual"), EXEC_SCHED("exec_sched"), EXEC_LISTENER("exec_listener"),
    /**
	 * Execution initiation mode: Listener bridge. It indicates that the
	 * execution is initiated through listener bridge
	 */
    EXEC_LISTENER_BRIDGE("exec_listener_bridge"), RETRY_MANUAL("retry_manual"), RETRY_SCHED("retry_sched"),
    /**
	 * Execution initiation mode: Fibers. It indicates that the execution is
	 * initiated as a worker on fibers
	 */
    FIBER("fiber"),
    /**
	 * Execution initiation mode: Sub proc. It indicates that the current
	 * execution is initiated by a parent execution
	 */
    SUB_PROCESS("sub_process"), TEST_MANUAL("test_manual"), TEST_SUB_PROCESS("test_sub_process"),
    /**
	 * Execution initiation mode: Unknown
	 */
    UNKNOWN("unknown");

    /**
     * Lowercase wire string for each constant. It differs from name(), so persisted or exchanged
     * values must use value() and fromValue.
     */
    private final String value;

    private ExecutionInitiationMode(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * Case-sensitive match on the wire string, not the constant name. "exec_manual" gives
     * EXEC_MANUAL, while "EXEC_MANUAL" throws. A null argument matches nothing and throws.
     */
    public static ExecutionInitiationMode fromValue(String v)
    {
        for (ExecutionInitiationMode c : ExecutionInitiationMode.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        // Unknown strings are not mapped to UNKNOWN. They throw, and the message is the rejected
        // value, which may be null.
        throw new IllegalArgumentException(v);
    }
}
