package com.elsatia.execution;

/**
 * This function manages a {@code ThreadLocal} reference to an {@code ExecutionContext} that manages this connector
 * invocation.
 */
public final class CurrentExecutionContext {
    /**
     * context held in thread local
     */
    private static final ThreadLocal<ExecutionContext> _context =
            new ThreadLocal<ExecutionContext>();
    
    private CurrentExecutionContext() {
        // nothing to do
    }

    /**
     * A current ExecutionTask takes precedence. A context set on this thread is ignored while a
     * task is current.
     */
    public static ExecutionContext get() {
        //unifying executionTask and context
        ExecutionTask task = ExecutionManager.getCurrent();

        if (task != null) {
            return task;
        }

        return _context.get();
    }

    /**
     * Sets the current context on the thread. Valid values in this case are either null or a non-null instance of
     * ExecutionContext.
     *
     * @param current The context instance we wish to set
     */
    public static void set(ExecutionContext current) {
        // Passing null clears the thread-local rather than storing null.
        if (current != null) {
            _context.set(current);
        } else {
            remove();
        }
    }

    public static void remove() {
        _context.remove();
    }

    /**
     *
     * @return The current context instance, possibly null; the thread local is cleared.
     */
    static ExecutionContext popCurrent() {
        // Reads only the thread-local and clears it. Unlike get, it does not consult
        // ExecutionManager.
        ExecutionContext context = _context.get();
        _context.remove();
        return context;
    }
}
