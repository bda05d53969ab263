/*
 * Holds one execution's tracking data as named fields on a TrackDocument, with typed getters and
 * setters that map each property to a fixed field key as text, date, int, long, enum or compressed
 * value. The public constructor stamps a new record with an id built from the account, the
 * "execution" record type, the container and the execution id, and adds the container name,
 * location and recorded date. Other constructors rebuild a record from a stored SolrDocument or a
 * Properties snapshot. Data counters grow through addAndGet methods, setStatus also sets the alert
 * category, and copy() clones the fields under a fresh recorded date.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.model.solr.SolrDocument;
import com.elsatia.track.TrackDocument;
import com.elsatia.util.StringUtil;

import java.util.Date;
import java.util.Properties;

/**
 * The start connector name, type and action getters below fulfil StartConnectorInfo straight from
 * the stored fields.
 */
public class ExecutionRecord extends TrackDocument implements StartConnectorInfo {
	private static final long serialVersionUID = 20090806L;
	
	/**
	 * Execution record type.
	 */
	private static final String EXECUTION_RECORD_TYPE = "execution";

	/**
	 * Record fields.
	 */
	private static final String DATEGROUP_FIELD = "dategroup";
	private static final String DEPLOYMENTGUID_FIELD = "deploymentguid";
	private static final String ELAPSED_FIELD = "elapsed";
	private static final String ENDTIME_FIELD = "endtime";
	private static final String ERROR_FIELD = "error";
	private static final String ERRORDOCUMENTCOUNT_FIELD = "errordocumentcount";
	private static final String EXECUTIONINITIATIONMODE_FIELD = "executioninitiationmode";
	private static final String INBOUND_FIELD = "inbound";
	private static final String INBOUNDSIZE_FIELD = "inboundsize";
	private static final String NAME_FIELD = "name";
	private static final String ORIGINALEXECUTIONID_FIELD = "originalexecutionid";
	private static final String TOPLEVELEXECUTIONID_FIELD = "toplevelexecutionid";
	private static final String PARENTEXECUTIONID_FIELD = "parentexecutionid";
	private static final String OUTBOUND_FIELD = "outbound";
	private static final String OUTBOUNDSIZE_FIELD = "outboundsize";
	private static final String RETURN_FIELD = "return";
	private static final String RETURNSIZE_FIELD = "returnsize";
	private static final String PROCESSID_FIELD = "processid";
	private static final String RERUN_FIELD = "rerun";
	private static final String RETRYCOUNT_FIELD = "retrycount";
	private static final String STARTCONNECTORACTION_FIELD = "startconnectoraction";
	private static final String STARTCONNECTORID_FIELD = "startconnectorid";
	private static final String STARTCONNECTORNAME_FIELD = "startconnectorname";
	private static final String STARTCONNECTORTYPE_FIELD = "startconnectortype";
	private static final String STARTCUSTOMCOLUMNS_FIELD = "startcustomcolumns";
	private static final String STARTSHAPETYPE_FIELD = "startshapetype";
	private static final String STARTTIME_FIELD = "starttime";
	private static final String TOPLEVELPROCESSID_FIELD = "toplevelprocessid";
	private static final String WROTECONNECTORCOUNT_FIELD = "wroteconnectorcount";
	private static final String INITIALDOCERRORS_FIELD = "initialdocerrors";
	/**
	 * Custom field keys are the prefix, type, separator and key joined, so type "doc" with key
	 * "id" is stored under "custom_doc_id".
	 */
	private static final String CUSTOM_FIELD_PREFIX = "custom_";
	private static final String CUSTOM_FIELD_SEPARATOR = "_";
	private static final String LAUNCHELAPSED_FIELD = "launchelapsed";
	private static final String REPORTKEY_FIELD = "reportkey";
	private static final String REPORTSTATUS_FIELD = "reportstatus";
	private static final String ERROR_DETAILID_FIELD = "errordetailid";
	private static final String LAUNCHERID_FIELD = "launcherid";
	private static final String REQUESTID_FIELD = "requestid";
	
	
	/**
	 * values for the Status field on execution records. Fields with _alert=true
	 * will result in alert category showing up with this status
	 */
	public enum Status {
		/**
		 * The one-argument constants are not alerts; the ones passing true make setStatus file the
		 * record under the ALERT category.
		 */
		ENQUEUED("Enqueued"),
		STARTED("Started"),
		INPROCESS("In Progress"),
		COMPLETE("Completed"),
		COMPLETE_WARN("Completed with Warnings"),
		ERROR("Errored",true),
		ABORTED("Aborted",true),
		DISCARDED("Discarded",true),
		ABORTED_RECOVERING("Recovering",true),
		ERROR_WITH_DOCUMENTS("Errored with Documents",true);
		
		private final boolean _alert;
		private final String _prettyString;
		
		/**
		 * Defaults alert to false, which sends the first five constants to the MONITOR category in
		 * setStatus.
		 */
		private Status(String prettyString){
			this(prettyString, false);
		}
		private Status(String prettyString,boolean alert) {
			_prettyString = prettyString;
			_alert=alert;
		}
		public boolean isAlert() {
			return _alert;
		}
		public String toPrettyString(){
			return _prettyString;
		}
		
	};

	/**
	 * NORMAL is the default when the field is absent and is never stored; see setReportStatus.
	 */
	public  enum ReportStatus {
		/** Report this execution "normally" */
		NORMAL,
		/** Ignore this execution on reports */
		IGNORE, ;
	}
	
	/**
	 * Creates an ExecutionRecord.
	 * 
	 * @param accountConfig the account config
	 * @param executionId the execution identifier
	 */
	public ExecutionRecord(AccountConfig accountConfig, String executionId) {
		// Uses the "execution" record type and the current time as the recorded date.
		this(accountConfig, executionId, EXECUTION_RECORD_TYPE, new Date());
	}

	/**
     * Creates an ExecutionRecord.
     */
	protected ExecutionRecord(AccountConfig accountConfig, String executionId, String recordType, Date recordedDate) {
		
		// The container config supplies the container identifier for the id, the container name
		// and the local host details.
		ContainerConfig config = accountConfig.getContainerConfig();
		
		// The record id combines account id, record type, container identifier and execution id,
		// so a new record of the same execution on the same container gets the same id.
		setId(accountConfig.getAccountId(), recordType, config.getContainerIdentifier(), executionId);
		setEffectiveContainer(accountConfig.getEffectiveContainerIdentifier());
		
		setField("containername", config.getContainerName());
		
		// The location field is written only when the container has a local host id; the id is
		// combined with the host detail into an execution location id.
		String localHostId = config.getLocalHostId();
		if (localHostId != null) {
			localHostId = ExecutionLocation.toExecutionLocationId(localHostId, config.getLocalHostDetail());
			setField("containerlocalhostid", localHostId);
		}
		
		setRecordedDate(recordedDate);
	}

	/**
	 * Rebuilds a record from a stored document without touching its id or recorded date.
	 */
	public ExecutionRecord(SolrDocument document) {
		super(document);
	}
	/**
	 * Private; used only by copy() to rebuild from a Properties snapshot.
	 */
	private ExecutionRecord(Properties props) {
		super(props);
    }

	/**
	 * returns the execution name.
	 * @return name
	 */
	public String getName() {
		return getField(NAME_FIELD);
	}

	/**
	 * Sets the execution name.
	 * @param name name of the execution
	 */
	public void setName(String name) {
		setField(NAME_FIELD, name);
	}
	
	/**
	 * returns the start time of this execution record.
	 * Will return end time of the record if starttime not set
	 * @return starttime
	 */
	public Date getStartTime() {
		// With no start time this falls back to getEndTime, so a record with only an end time
		// reports start equal to end, and one with neither reports the current time for both.
		Date start = getDateField(STARTTIME_FIELD, null);
		if (start == null){
			start = getEndTime();
		}
		return start;
	}

	/**
	 * Sets the start time for this execution record
	 * @param date start time of the record
	 */
	public void setStartTime(long date) {
		setDateField(STARTTIME_FIELD, date);
	}

	/**
	 * returns the end time of this execution record.
	 * will return the present time if endtime not set.
	 * @return endTime
	 */
	public Date getEndTime() {
		// An unset end time yields a new Date on each call, so two calls on a running record can
		// return different values.
		Date end = getDateField(ENDTIME_FIELD, null);
		if(end == null){
			end = new Date();
		}
		return end;
	}

	/**
	 * Sets the end time for this execution record
	 * @param date end time of the record
	 */
	public void setEndTime(long date) {
		setDateField(ENDTIME_FIELD, date);
	}
	
	public Long getElapsedTime() {
		// Uses the one-argument getLongField, unlike the size getters that pass 0L as a default.
		return getLongField(ELAPSED_FIELD);
	}

	public void setElapsedTime(long elapsed) {
		setLongField(ELAPSED_FIELD, elapsed);
	}

	public Long getLaunchElapsedTime() {
		return getLongField(LAUNCHELAPSED_FIELD);
	}

	public void setLaunchElapsedTime(long launch) {
		setLongField(LAUNCHELAPSED_FIELD, launch);
	}

	public Status getStatus() {
		// Read with no default, unlike getReportStatus which falls back to NORMAL.
		return getEnumField("status", Status.class);
	}
	
	/**
	 * Sets the status field for this execution.
	 * Also sets the alert category depending on the 
	 * {@link Status} set.
	 * @param status status of this execution
	 */
	public void setStatus(Status status) {
		// A null status fails on the isAlert call below after the field has been written.
		setEnumField("status", status);
		// For example COMPLETE_WARN gives MONITOR while ERROR_WITH_DOCUMENTS gives ALERT.
		if (status.isAlert()){
			setAlertCategory(AlertCategory.ALERT);
		}else{
			setAlertCategory(AlertCategory.MONITOR);
		}
		
	}
	
	public void setRerun(boolean rerun) {
		// Stored as the text "true" or "false".
		setField(RERUN_FIELD, String.valueOf(rerun));
	}

	public void setOriginalExecutionId(String originalExecutionId) {
		setField(ORIGINALEXECUTIONID_FIELD, originalExecutionId);
	}

	public String getTopLevelExecutionId() {
		return getField(TOPLEVELEXECUTIONID_FIELD);
	}

	public void setTopLevelExecutionId(String topLevelExecutionId) {
		setField(TOPLEVELEXECUTIONID_FIELD, topLevelExecutionId);
	}

	public String getParentExecutionId() {
		return getField(PARENTEXECUTIONID_FIELD);
	}

	public void setParentExecutionId(String parentExecutionId) {
		setField(PARENTEXECUTIONID_FIELD, parentExecutionId);
	}

	public void setRetryCount(int retryCount) {
		setIntField(RETRYCOUNT_FIELD, retryCount);
	}

	public void setExecutionInitiationMode(ExecutionInitiationMode mode) {
		// Stores the mode's value() string; a null mode throws.
		setField(EXECUTIONINITIATIONMODE_FIELD, mode.value());
	}

	public int getInboundDataCount() {
		// The count getters return 0 when the field is absent.
		return getIntField(INBOUND_FIELD, 0);
	}

	public void setInboundDataCount(int value) {
		setIntField(INBOUND_FIELD, value);
	}

	public int addAndGetInboundDataCount(int value) {
		// Adds to the stored count and returns the new total: with 3 inbound documents, adding 2
		// returns 5.
		return addAndGetIntField(INBOUND_FIELD, value);
	}
	
	public long getInboundDataSize() {
		return getLongField(INBOUNDSIZE_FIELD, 0L);
	}

	public void setInboundDataSize(long value) {
		setLongField(INBOUNDSIZE_FIELD, value);
	}

	public long addAndGetInboundDataSize(long value) {
		// Same as the count version but on a long, so large byte totals do not wrap at int range.
		return addAndGetLongField(INBOUNDSIZE_FIELD, value);
	}

	public int getWroteConnectorCount() {
		return getIntField(WROTECONNECTORCOUNT_FIELD, 0);
	}
	public void setWroteConnectorCount(int value) {
		setIntField(WROTECONNECTORCOUNT_FIELD, value);
	}
	public int addAndGetWroteConnectorCount(int value) {
		return addAndGetIntField(WROTECONNECTORCOUNT_FIELD, value);
	}
	public int getOutboundDataCount() {
		return getIntField(OUTBOUND_FIELD, 0);
	}

	public void setOutboundDataCount(int value) {
		setIntField(OUTBOUND_FIELD, value);
	}
	
	public int addAndGetOutboundDataCount(int value) {
		return addAndGetIntField(OUTBOUND_FIELD, value);
	}
	
	public long getOutboundDataSize() {
		return getLongField(OUTBOUNDSIZE_FIELD, 0L);
	}
	
	public void setOutboundDataSize(long value) {
		setLongField(OUTBOUNDSIZE_FIELD, value);
	}

	public long addAndGetOutboundDataSize(long value) {
		return addAndGetLongField(OUTBOUNDSIZE_FIELD, value);
	}

	public int getReturnDataCount() {
		return getIntField(RETURN_FIELD, 0);
	}

	public void setReturnDataCount(int value) {
		setIntField(RETURN_FIELD, value);
	}

	public int addAndGetReturnDataCount(int value) {
		return addAndGetIntField(RETURN_FIELD, value);
	}
	
	public long getReturnDataSize() {
		return getLongField(RETURNSIZE_FIELD, 0L);
	}
	
	public void setReturnDataSize(long value) {
		setLongField(RETURNSIZE_FIELD, value);
	}
	
	public long addAndGetReturnDataSize(long value) {
		return addAndGetLongField(RETURNSIZE_FIELD, value);
	}

	public int getErrorDataCount() {
		return getIntField(ERRORDOCUMENTCOUNT_FIELD, 0);
	}
	
	public void setErrorDataCount(int value) {
		setIntField(ERRORDOCUMENTCOUNT_FIELD, value);
	}
	
	public int addAndGetErrorDataCount(int value) {
		return addAndGetIntField(ERRORDOCUMENTCOUNT_FIELD, value);
	}

	public void setError(Throwable failure) {
		// getFailureMessage joins the exception chain with "; Caused by: " and already truncates
		// to the maximum length, so no second truncation is requested.
		setError(ExecutionResponse.getFailureMessage(failure),false);
	}

	public void setError(String error) {
		// Plain strings come from callers unchecked, so they are truncated to
		// ExecutionResponse.MAX_ERROR_MESSAGE_LENGTH, 10000.
		setError(error,true);
	}
	
	private void setError(String error, boolean needTruncation) {
		// Both public setError paths end here, keeping the stored error within the same limit.
		String errorMessage = needTruncation?StringUtil.truncateAndTrimStorage(error, ExecutionResponse.MAX_ERROR_MESSAGE_LENGTH):error;
		setField(ERROR_FIELD, errorMessage);
	}

	public String getError() {
		return getField(ERROR_FIELD);
	}

	public void setErrorDetailId(String errorDetailId) {
		setField(ERROR_DETAILID_FIELD, errorDetailId);
	}
	
	public String getErrorDetailId() {
		return getField(ERROR_DETAILID_FIELD);
	}
	public String getProcessId() {
		return getField(PROCESSID_FIELD);
	}
	

	public void setProcessId(String processId) {
		setField(PROCESSID_FIELD, processId);
	}

	/**
	 * The Web Service Id that the Execution was launched from.
	 * Note that it is not the same as the process id.
	 * @return Returns the WebServiceId.
	 */
	public String getLauncherId() {
		return getField(LAUNCHERID_FIELD);
	}

	/**
	 * The Web Service Id that the Execution was launched from.
	 * Note that it is not the same as the process id.
	 * @param webServiceId The WebServiceId to set.
	 */
	public void setLauncherId(String webServiceId) {
		setField(LAUNCHERID_FIELD, webServiceId);
	}

	public String getStartConnectorId() {
		return getField(STARTCONNECTORID_FIELD);
	}
	

	public void setStartConnectorId(String connectorId) {
		setField(STARTCONNECTORID_FIELD, connectorId);
	}
	
	@Override
	public String getStartConnectorName() {
		return getField(STARTCONNECTORNAME_FIELD);
	}
	
	public void setStartConnectorName(String connectorName) {
		setField(STARTCONNECTORNAME_FIELD, connectorName);
	}
	
	@Override
	public String getStartConnectorType() {
		return getField(STARTCONNECTORTYPE_FIELD);
	}
	

	public void setStartConnectorType(String connectorType) {
		setField(STARTCONNECTORTYPE_FIELD, connectorType);
	}

	@Override
	public String getStartConnectorAction() {
		return getField(STARTCONNECTORACTION_FIELD);
	}
	

	public void setStartConnectorAction(String connectorAction) {
		setField(STARTCONNECTORACTION_FIELD, connectorAction);
	}

	public String getStartShapeType() {
		return getField(STARTSHAPETYPE_FIELD);
	}

	public void setStartShapeType(String shapeType) {
		setField(STARTSHAPETYPE_FIELD, shapeType);
	}

	public String getStartCustomColumns() {
		return getField(STARTCUSTOMCOLUMNS_FIELD);
	}

	public void setStartCustomColumns(String startCustomColumns) {
		setField(STARTCUSTOMCOLUMNS_FIELD, startCustomColumns);
	}

	public String getTopLevelProcessId(){
		return getField(TOPLEVELPROCESSID_FIELD);
	}
	
	public void setTopLevelProcessId(String topLevelProcessId) {
		// Blank values are ignored and leave any earlier value in place, so this setter cannot
		// clear the field.
		if (!StringUtil.isBlank(topLevelProcessId)){
			setField(TOPLEVELPROCESSID_FIELD, topLevelProcessId);
		}
	}

	public void setCustomField(String type, String key, String value) {
		// A blank type, key or value skips the write, so an empty value never overwrites a stored
		// custom field.
		if (StringUtil.isBlank(type) || StringUtil.isBlank(key) || StringUtil.isBlank(value))
			return;
		
		setField(CUSTOM_FIELD_PREFIX + type + CUSTOM_FIELD_SEPARATOR + key, value);
	}
	
	/**
	 * Sets the deployment ID.
	 * 
	 * @param deploymentGuid the deployment identifier
	 */
	public void setDeploymentGuid(String deploymentGuid) {
		setField(DEPLOYMENTGUID_FIELD, deploymentGuid);
	}
	
	/**
	 * Returns the deployment ID.
	 * 
	 * @return the deployment identifier
	 */
	public String getDeploymentGuid() {
		return getField(DEPLOYMENTGUID_FIELD);
	}
	
	/**
	 * Sets the date group.
	 * 
	 * @param dateGroup the date group
	 */
	public void setDateGroup(String dateGroup) {
		setField(DATEGROUP_FIELD, dateGroup);
	}
	
	/**
	 * Returns the date group
	 * 
	 * @return the date group
	 */
	public String getDateGroup() {
		return getField(DATEGROUP_FIELD);
	}

	public String getInitialDocumentErrors() {
		// Stored compressed, so it must be read through this getter and not through getField.
		return getCompressedField(INITIALDOCERRORS_FIELD);
	}

	public void setInitialDocumentErrors(String summaries) {
		setCompressedField(INITIALDOCERRORS_FIELD, summaries);
	}
	
	public String getReportKey() {
		return getField(REPORTKEY_FIELD);
	}

	public void setReportKey(String reportkey) {
		setField(REPORTKEY_FIELD, reportkey);
	}



    public ReportStatus getReportStatus() {
    	// An absent field reads as NORMAL.
    	return getEnumField(REPORTSTATUS_FIELD, ReportStatus.class, ReportStatus.NORMAL);
    }

    public void setReportStatus(ReportStatus reportStatus) {
    	// NORMAL removes the field instead of storing it, so only non-default values are kept and
    	// reads fall back to NORMAL.
    	if (reportStatus != ReportStatus.NORMAL){
    		setEnumField(REPORTSTATUS_FIELD, reportStatus);
    	}else {
    		removeField(REPORTSTATUS_FIELD);
    	}
    }

    public void setRequestID(String requestID) {
    	setField(REQUESTID_FIELD, requestID);
    }
    public ExecutionRecord copy() {
    	// Copies every field getAsProperties returns, then gives the copy the current time as its
    	// recorded date.
    	ExecutionRecord er = new ExecutionRecord(getAsProperties());
    	er.setRecordedDate(new Date());
    	return er;
    }

	public static String createId(AccountConfig accountConfig) {
		// Builds the id from the "execution" record type alone through the inherited createId.
		return createId(EXECUTION_RECORD_TYPE);
	}
}
