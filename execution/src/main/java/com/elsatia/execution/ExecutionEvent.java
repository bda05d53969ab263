/*
 * Reports a process execution's status as a status queue event. Name, parent name, start and end
 * times, document counts and an error detail id are kept as named fields on the base event. The
 * status sets both the status text and a severity level. formatMessage turns the stored status
 * text back into a readable sentence for notification titles and lists.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.StatusQueueEvent;
import com.elsatia.model.event.StatusEvent;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.StringUtil;

import java.util.Date;

public class ExecutionEvent extends StatusQueueEvent {
    private static final long serialVersionUID = 20090806L;
    
    private static final String FIELD_NAME = "processname";
    private static final String FIELD_PARENT_NAME = "parentprocessname";
    
    private static final String FIELD_START_TIME = "starttime";
    private static final String FIELD_END_TIME = "endtime";
    
    private static final String FIELD_ERROR_DATA_COUNT = "errordocumentcount";
    
    private static final String FIELD_INBOUND_DATA_COUNT = "inbound";
    private static final String FIELD_OUTBOUND_DATA_COUNT = "outbound";
    
    private static final String ERROR_DETAILID_FIELD = "errordetailid";

    public ExecutionEvent(AccountConfig config, String category, String name, 
            Date startTime, Date endTime, ExecutionRecord.Status status, String executionId) {
        this(config, category, name, null, startTime, endTime, status, executionId);
    }
    
    public ExecutionEvent(AccountConfig config, String category, String name, String parentName, 
            Date startTime, Date endTime, ExecutionRecord.Status status, String executionId) {
        // Severity is derived from the status for the base constructor, e.g. DISCARDED gives
        // WARNING, ABORTED gives ERROR, and any status not listed in convertStatusToLevel gives
        // INFO.
        super(config, category, convertStatusToLevel(status), status.name());
        
        setExecutionId(executionId);
        setName(name);
        // The container name comes from the account's container config, not from a parameter.
        setContainerName(config.getContainerConfig().getContainerName());
        setParentName(parentName);
        setStartDate(startTime);
        setEndDate(endTime);
    }
    
    /**
     * Copies another event through the base class copy constructor, which carries over whatever
     * that copy includes.
     */
    public ExecutionEvent(ExecutionEvent moreDetailEvent) {
        super(moreDetailEvent);
    }
    
    /**
     * An empty name is ignored and leaves any earlier value in place rather than clearing it;
     * setParentName behaves the same way.
     */
    public void setName(String name) {
        if (!StringUtil.isEmpty(name)) {
            setField(FIELD_NAME, name);
        }
    }
    
    public String getName() {
        return getField(FIELD_NAME);
    }
    
    /**
     * Returns the parent process name.
     * 
     * @return Parent process name
     */
    public String getParentName(){
        return getField(FIELD_PARENT_NAME);
    }
    
    /**
     * Sets the parent process name.
     * 
     * @param name parent process name
     */
    public void setParentName(String name) {
        if (!StringUtil.isEmpty(name)) {
            setField(FIELD_PARENT_NAME, name);
        }
    }
    
    /**
     * A null date is ignored, so getStartDate returns null until a start time has been set; the
     * end date works the same way.
     */
    public void setStartDate(Date value) {
        if (value != null) {
                setDateField(FIELD_START_TIME, value);
        }
    }
    
    public Date getStartDate() {
        return getDateField(FIELD_START_TIME, null);
    }
    
    public void setEndDate(Date value) {
        if (value != null) {
            setDateField(FIELD_END_TIME, value);
        }
    }
    
    public Date getEndDate() {
        return getDateField(FIELD_END_TIME, null);
    }
    
    
    /**
     * Changes only the status text; call setLevel with the same status as well to keep the
     * severity in step.
     */
    public void setStatus(ExecutionRecord.Status status) {
        setStatus(status.name());
    }
    
    public void setLevel(ExecutionRecord.Status status) {
        setLevel(convertStatusToLevel(status));
    }
    
    /**
     * Each count reads as 0 when it has never been set.
     */
    public int getErrorDataCount() {
        return getIntField(FIELD_ERROR_DATA_COUNT, 0);
    }
    
    public void setErrorDataCount(int value) {
        setIntField(FIELD_ERROR_DATA_COUNT, value);
    }
    
    public int getInboundDataCount() {
        return getIntField(FIELD_INBOUND_DATA_COUNT, 0);
    }
    
    public void setInboundDataCount(int value) {
        setIntField(FIELD_INBOUND_DATA_COUNT, value);
    }
    
    public int getOutboundDataCount() {
        return getIntField(FIELD_OUTBOUND_DATA_COUNT, 0);
    }
    
    public void setOutboundDataCount(int value) {
        setIntField(FIELD_OUTBOUND_DATA_COUNT, value);
    }

    /**
     * Sets the error data id
     * 
     * @param errorDetailId The error detail id
     */
    public void setErrorDetailId(String errorDetailId){
        
        // Unlike the name setters, this stores the value without an emptiness check.
        setField(ERROR_DETAILID_FIELD, errorDetailId);
        
    }

    /**
     * Gets the error data id
     * 
     * @return The error detail id
     */
    public String getErrorDetailId(){
        
        return getField(ERROR_DETAILID_FIELD);
    }

    
    @Override
    public String toString() {
        return super.toString() + 
        " Process: " + getName() + 
        " From: " + (getStartDate() == null ? "" : getStartDate().toString()) + 
        " To: " + (getEndDate() == null ? "" : getEndDate().toString());
    }

    public String formatDefaultTitle() {
        return "Process Execution";
    }

    public String formatDefaultMessage() {
        return formatMessage(false);
    }

    public String formatListMessage() {
        return formatMessage(true);
    }

    private String formatMessage(boolean isList) {
        // A nonblank parent name marks a subprocess, which appends "(called by <parent>)" to the
        // message.
        boolean isSubProcess = !StringUtil.isBlank(getParentName());
        // Status text that does not name a Status falls back to STARTED. In list form STARTED is
        // shown as INPROCESS, so a started subprocess N with parent P reads "Process N is " plus
        // INPROCESS's pretty text plus " (called by P)".
        ExecutionRecord.Status status = NumberUtil.toEnum(
                ExecutionRecord.Status.class, 
                getStatus(), 
                ExecutionRecord.Status.STARTED);
        
        if (isList && status == ExecutionRecord.Status.STARTED) {
            status = ExecutionRecord.Status.INPROCESS;
        }
        
        String msg = "Process " + getName() + " is " + status.toPrettyString();
        if (isSubProcess) {
            msg += " (called by " + getParentName() + ")";
        }
        
        return msg;
    }

    /**
     * Only DISCARDED maps to WARNING; ABORTED, ABORTED_RECOVERING and ERROR map to ERROR, and
     * every other status maps to INFO.
     */
    private static StatusEvent.Level convertStatusToLevel(ExecutionRecord.Status status) {
        switch(status) {
        case DISCARDED:
            return StatusEvent.Level.WARNING;
        case ABORTED:
        case ABORTED_RECOVERING:
        case ERROR:
            return StatusEvent.Level.ERROR;
        default:
            return StatusEvent.Level.INFO;
        }
    }
    
}
