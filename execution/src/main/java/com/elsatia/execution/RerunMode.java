package com.elsatia.execution;

/**
 * The rerun flag is true for START and MID_PROCESS and false only for NONE.
 */
public enum RerunMode {
	/**
	 * Restart the process from the top
	 */
	START(true),
	/**
	 * Restart the process from the current step
	 */
	MID_PROCESS(true),
	/**
	 * Do not restart
	 */
	NONE(false);
	
	RerunMode(boolean rerun)
	{
		_rerun = rerun;
	}
	
	public boolean isRerun()
	{
		return _rerun;
	}
	
	private boolean _rerun;
}
