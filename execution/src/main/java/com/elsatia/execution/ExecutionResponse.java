package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.container.config.ResourceManager;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.StringUtil;

import java.io.Serializable;
import java.util.concurrent.CancellationException;

/**
 * Container class returned from executing an execution task.
 *
 */
public class ExecutionResponse implements Serializable {
	private static final long serialVersionUID = 20090807L;
	
	public static final int MAX_ERROR_MESSAGE_LENGTH = 10000;
	
	/**
	 * Describes how this execution's failure should be propagated to its parent(s).
	 */
	public enum ParentBehavior {

		/** The parent execution and grand-parent executions are aborted. */
	    ABORT, 

	    /** The parent execution is tagged with the failure reason. */
		FAIL,

		/** The error is ignored */
		IGNORE;		
    
	}	

    /**
     * Accepts only throwables that ResourceManager does not flag as possible resource exceptions.
     */
    public static final CollectionUtil.Filter<Throwable> RESOURCE_EXCEPTION_FILTER =new CollectionUtil.Filter<Throwable>() {
		@Override
		public boolean accept(Throwable t) {
			return !ResourceManager.mayBeResourceException(t);
		}
	};

	private transient String _name;
	/**
	 * Both fields are transient, so they are not serialized. After deserialization _name is null
	 * and _parentBehavior is null, not IGNORE, because field initializers do not run when a
	 * Serializable object is deserialized.
	 */
	private transient ParentBehavior _parentBehavior = ParentBehavior.IGNORE;

	private Throwable _thrown;
	private boolean _success = true;
	private ExecutionRecord _record;
    private PersistenceConfig _persistenceConfig;
    private Object _resultData;
    private String _warning;
    
    public String getName() {
    	return _name;
    }
    
    public void setName(String name)  {
    	_name = name;
    }
    
    public ParentBehavior getParentBehavior() {
    	return _parentBehavior;
    }
    
    public void setParentBehavior(ParentBehavior parentBehavior) {
    	_parentBehavior = parentBehavior;
    }
    
	public boolean isSuccess() {
		return _success;
	}

	public void setSuccess(boolean success) {
		_success = success;
	}
	public Throwable getThrown() {
		return _thrown;
	}
	/**
	 * Tries to set the thrown exception
	 * @param thrown Exception thrown by the execution
	 * @return true if the exception was set, false otherwise
	 */
	public boolean setThrown(Throwable thrown) {
		// The first non-null throwable wins. Later calls, and null arguments, leave it unchanged
		// and return false.
		if (_thrown == null && thrown != null) {
			_thrown = thrown;
			return true;
		}
		return false;
	}
	public String getWarning() {
		return _warning;
	}
	public void setWarning(String warning) {
		// The first non-blank warning wins, and later warnings are dropped.
		if (_warning == null && !StringUtil.isBlank(warning) ) {
			_warning = warning;
		}
	}

	/**
	 * Marks the response as failed and tries to set the thrown exception
	 * @param thrown Exception thrown by the execution
	 * @return true if the exception was set, false otherwise
	 */
	public boolean setFailure(Throwable thrown) {
		// The response is marked failed even when the throwable is null or an earlier one is kept.
		this.setSuccess( false);
		return setThrown(thrown);
	}
	
	/** Wraps the current exception in a CancellationException carrying the given 
	 * reason, unless it already is a CancellationException.
	 * 
	 */
	public void setCancellationReason(String reason) {
		// Calling this again keeps the first reason, because _thrown is already a
		// CancellationException. If nothing was thrown, the cause is null.
		if (!(_thrown instanceof CancellationException)) {
			_thrown = new CancellationException(reason).initCause(_thrown);
		}
	}

	public void setRecord(ExecutionRecord record) {
		_record = record;
	}
	public ExecutionRecord getRecord() {
		return _record;
	}

	public ExecutionRecord.Status getStatus() {
		// Returns null when no record has been set.
		return _record != null ? _record.getStatus() : null;
	}
	
	public String getErrorDetailId() { 
		return  _record != null? _record.getErrorDetailId():null;
	}
	public PersistenceConfig getPersistenceConfig() {
        return _persistenceConfig;
    }

    public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
        _persistenceConfig = persistenceConfig;
    }

    public Object getResultData() {
    	return _resultData;
    }
    public void setResultData(Object newResultData) {
    	_resultData = newResultData;
    }
    
	@Override
	public String toString() {
		return "ExecutionResponse: " + isSuccess() + ", " + getThrown() + "," + getRecord();
	}

	public static ExecutionResponse createFailure(Throwable failure, ExecutionSubmission taskSubmission, ExecutionRecord.Status status) {
		return createFailure(failure, ExecutionTask.createFailureRecord(taskSubmission, status, failure));
	}

	public static ExecutionResponse createFailure(Throwable failure, ExecutionTaskConfig taskConfig, AccountConfig accountConfig) {
		// ABORTED is the default status when none is given.
		return createFailure(failure, taskConfig, accountConfig, ExecutionRecord.Status.ABORTED);
	}

	public static ExecutionResponse createFailure(Throwable failure, ExecutionTaskConfig taskConfig, AccountConfig accountConfig, ExecutionRecord.Status status) {
		return createFailure(failure, taskConfig, accountConfig, status, false);
	}

	public static ExecutionResponse createFailure(Throwable failure, ExecutionTaskConfig taskConfig, AccountConfig accountConfig, ExecutionRecord.Status status,
			boolean recordElapsedTime) {
		return createFailure(failure, ExecutionTask.createFailureRecord(taskConfig, accountConfig, null, status, failure, recordElapsedTime));
	}
	
	private static ExecutionResponse createFailure(Throwable failure, ExecutionRecord record) {
		ExecutionResponse response = new ExecutionResponse();
		response.setFailure(failure);
		response.setRecord(record);
		return response;
	}

	public static String getFailureMessage(Throwable t) {
		// Joins the throwable's messages with "; Caused by: ", for example "timeout; Caused by:
		// refused", then truncates to 10000.
		return StringUtil.truncateAndTrimStorage(StringUtil.getAllMessages(t,"; Caused by: "),MAX_ERROR_MESSAGE_LENGTH);	
		
	}
}
