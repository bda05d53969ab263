package com.elsatia.execution;

import com.elsatia.container.config.ResourceManager;
import com.elsatia.util.LogUtil;
import com.elsatia.util.SystemUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This logger is attached to a process execution. It does multiplexing on the logging messages of a
 * process execution to various handlers, such as bad state detection and alerts.
 */
public class ExecutionLogger
        extends Logger
{
    /** The logger. */
    private static final Logger logger = Logger.getLogger("com.elsatia.execution");

    /** The alert handler adapter. */
    private static final Handler ALERT_ADAPTER = new AlertHandlerLogAdapter();

    /** The list of handlers for multiplexing. */
    private List<Handler> _execHandlers;

    /**
     * Instantiates a new execution logger.
     */
    public ExecutionLogger()
    {
        // No name and no resource bundle. log(LogRecord) is overridden and never calls super, so
        // records reach only the handlers in _execHandlers.
        super(null, null);
        initLevel();
    }

    /**
     * Initializes log level.
     */
    private void initLevel()
    {
        // Level.ALL lets every record through to log(), leaving any filtering to the handlers.
        // When security is enabled, setLevel runs inside doPrivileged because it is a
        // permission-checked call.
        if (SystemUtil.SECURITY_DISABLED)
        {
            setLevel(Level.ALL);
        }
        else
        {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run()
                {
                    setLevel(Level.ALL);
                    return null;
                }
            });
        }

    }

    /**
     * Set the handlers for this execution logger.
     * <p>
     * <b>Note:</b> Any currently set handlers are closed before the set is changed.
     * </p>
     *
     */
    private void setupHandlers()
    {
        // Closes handlers from any earlier setup before the list is replaced.
        closeCurrentLogger();

        // Handlers are bound to whatever task ExecutionManager.getCurrent() returns at the first
        // log call. That task must not be null, because addHandlers dereferences it.
        ExecutionTask task = ExecutionManager.getCurrent();
        _execHandlers = new ArrayList<Handler>();

        // The bad state detector is always first, ahead of any handler added by a subclass.
        _execHandlers.add(ResourceManager.BAD_STATE_DETECTOR);
        addHandlers(task, _execHandlers);
    }

    /**
     * Extension Point: Subclass may override to add their own handlers.
     *
     * @param task
     * @param handlers
     */
    protected void addHandlers(ExecutionTask task, List<Handler> handlers)
    {
        // An alert is sent only if the task has an alert handler and, for test-tracking
        // executions, only if that handler does test-mode alerts.
        if (null != task.getAlertHandler()
                && (!task.getBehavior().isSendTestTracking() || task.getAlertHandler().doesTestModeAlerts()))
        {
            handlers.add(ALERT_ADAPTER);
        }
    }

    /**
     * Close log handlers.
     */
    public void closeCurrentLogger()
    {
        // close this execution's handlers
        if (_execHandlers != null)
        {
            // After closing, the list is nulled so the next log call rebuilds the handlers.
            for (Handler handler : _execHandlers)
            {
                LogUtil.closeHandler(handler, logger);
            }
            _execHandlers = null;
        }
    }

    @Override
    public void log(LogRecord record)
    {
        // Handlers are built lazily on the first record, not in the constructor.
        if (_execHandlers == null)
        {
            setupHandlers();
        }
        // A failing handler is logged and skipped, so the remaining handlers still receive the
        // record.
        for (Handler handler : _execHandlers)
            try
            {
                handler.publish(record);
            }
            catch (Throwable t)
            {
                LogUtil.severe(logger, "Failed publishing to handler " + handler, t);
            }
    }

    /**
     * Ensures exactly one handler is attached to the given logger: all existing handlers are removed and parent
     * handlers are disabled.
     *
     * @param logger
     * @param outHandler
     */
    public static void setExclusiveHandler(Logger logger, Handler outHandler)
    {
        // Locking the logger keeps the remove, disable and add steps from interleaving with
        // another caller, so exactly one handler remains.
        synchronized (logger)
        {
            for (Handler handler : logger.getHandlers())
            {
                logger.removeHandler(handler);
            }
            logger.setUseParentHandlers(false);
            logger.addHandler(outHandler);
        }
    }

    /**
     * Logging adapter for allowing the default execution logger to send alert records.
     * 
     *
     */
    private static final class AlertHandlerLogAdapter
            extends Handler
    {

        @Override
        public void publish(LogRecord logRecord)
        {
            // The alert describes the current task at publish time. The message is the raw
            // getMessage() value, with no parameter substitution or localization.
            ExecutionTask task = ExecutionManager.getCurrent();
            AlertRecord alertRecord = new AlertRecord();
            alertRecord.setProcessId(task.getProcessId());
            alertRecord.setProcessName(task.getProcessName());
            alertRecord.setContainerId(task.getContainerConfig().getContainerIdentifier());
            alertRecord.setContainerName(task.getContainerConfig().getContainerName());
            alertRecord.setExecutionId(task.getTrackedExecutionId());
            alertRecord.setAccountId(task.getAccountConfig().getAccountId());
            alertRecord.setSeverity(logRecord.getLevel());
            alertRecord.setMessage(logRecord.getMessage());
            alertRecord.setError(logRecord.getThrown());
            alertRecord.setTimestamp(new Date(logRecord.getMillis()));

            task.getAlertHandler().sendAlert(alertRecord);
        }

        /**
         * Nothing to flush, because each record is sent on publish.
         */
        @Override
        public void flush()
        {
        }

        /**
         * A no-op, so closeCurrentLogger leaves this shared static adapter usable by every
         * execution logger.
         */
        @Override
        public void close()
        {
        }

    }

}
