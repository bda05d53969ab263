/*
 * Bundles what one execution run needs: task config, details, local host id, account config,
 * response mode and callback, all fixed at construction. The ExecutionInfo methods delegate to the
 * config for times, ids, source, behavior and holdability, to the details for the name, and to the
 * account config for the account id. The mutable state is set within the package during queueing:
 * the future, the enqueue time that drives wasEnqueued, and a flag for runs discarded before they
 * start.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceHoldability;

public class ExecutionSubmission implements ExecutionInfo {
    
    private final ExecutionTaskConfig _config;
    private final ExecutionDetails _details;
    private final String _localHostId;
    private final AccountConfig _accountConfig;
    private final ExecutionForker.ResponseMode _responseMode;
    private final ExecutionForker.Callback _callback;
    /**
     * Volatile so that a future set by one thread is seen by threads reading it through getFuture.
     */
    private volatile ExecutionFuture _future; // may be null
    /**
     * Stays 0 until setEnqueueTime is called; wasEnqueued treats any value above 0 as enqueued.
     */
    private long _enqueueTime;
    private boolean _discardedBeforeExecute;

    
    public ExecutionSubmission(ExecutionTaskConfig config, ExecutionDetails details, String localHostId, AccountConfig accountConfig,
    		ExecutionForker.ResponseMode responseMode, ExecutionForker.Callback callback) {
        this._config = config;
        this._details = details;
        this._localHostId = localHostId;
        this._accountConfig = accountConfig;
        this._responseMode = responseMode;
        this._callback = callback;
    }

    public ExecutionTaskConfig getConfig() {
        return _config;
    }
    
    public ExecutionDetails getDetails() {
        return _details;
    }
    
    public String getLocalHostId() {
        return _localHostId;
    }
    
    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }

	public boolean isReturnResults() {
		// Delegates to the response mode, so a null mode throws here.
		return getResponseMode().isReturnResults();
	}

	public ExecutionForker.ResponseMode getResponseMode() {
		return _responseMode;
	}

	public ExecutionForker.Callback getCallback() {
		return _callback;
	}

    @Override
    public long getStartTime() {
        return getConfig().getStartTime();
    }

    @Override
    public String getExecutionId() {
        return getConfig().getExecutionId();
    }

    @Override
    public String getComponentId() {
        return getConfig().getComponentId();
    }

    @Override
    public String getTopLevelComponentId() {
        return getConfig().getTopLevelComponentId();
    }

    @Override
    public String getName() {
        return getDetails().getName();
    }

    @Override
	public ExecutionTaskConfig.Source getSource() {
		return getConfig().getSource();
	}
	
    @Override
	public String getAccountId() {
        return getAccountConfig().getAccountId();
    }

	@Override
	public ExecutionBehavior getBehavior() {
		return getConfig().getBehavior();
	}

	@Override
	public PersistenceHoldability getEffectivePersistenceHoldability(AccountConfig accountConfig) {
		return getConfig().getEffectivePersistenceHoldability(accountConfig);
	}

	public boolean isAllowSimultaneous() {
		// Simultaneous runs are allowed when the behavior always permits them or the details allow
		// them, the behavior being checked first.
		return getBehavior().isAlwaysSimultaneous() || getDetails().isAllowSimultaneous();
	}

	public ExecutionFuture getFuture() {
		return _future;
	}

	void setEnqueueTime(long qtime) {
		this._enqueueTime = qtime;
	}

	long getEnqueueTime() {
		return _enqueueTime;
	}

	void setFuture(ExecutionFuture future) {
		this._future = future;
	}

	public boolean wasEnqueued() {
		// A zero or negative enqueue time counts as never enqueued.
		return _enqueueTime > 0;
	}

	public boolean isDiscardedBeforeExecute() {
		return _discardedBeforeExecute;
	}

	public void setDiscardedBeforeExecute(boolean discardedBeforeExecute) {
		_discardedBeforeExecute = discardedBeforeExecute;
	}

	@Override
	public String toString() {
		return "ExecutionSubmission: " + getConfig() + ", " + getDetails() + ", " + getLocalHostId() + ", " + getAccountConfig(); 
	}
}
