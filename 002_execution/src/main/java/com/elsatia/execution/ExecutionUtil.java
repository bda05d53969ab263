package com.elsatia.execution;

import java.util.logging.Logger;

public class ExecutionUtil {

    /**
     * Returns an empty string for every key; values given to setDynamicProcessProperty are not
     * kept.
     */
    public static String getDynamicProcessProperty(String key){
	    return "";
    }
    public static void setDynamicProcessProperty(String key, String val, boolean transferDown){
		
    }
    /**
     * Always returns null, so callers must null-check before logging.
     */
    public static Logger getBaseLogger(){
	    return null;
    }
    public static String getAccountId() {
        return "ACCOUNTID";
    }
    public static java.lang.String getContainerId(){
	    return "ATOMID";
    }
    public static Object getCounter(String counterKey, int counterVal){
	    return null;
    }
    /**
     * Relative path, so it resolves against the JVM's working directory.
     */
    public static java.lang.String getDirectory(){
	    return "work";
    }
    public static java.lang.String getExecutionProperty(java.lang.String key){
	    return "";
    }
    public static java.lang.String getProcessProperty(java.lang.String componentID,java.lang.String key){
	    return "";
    }
    public static void setExecutionProperty(java.lang.String key,java.lang.String val){

    }
    public static void setProcessProperty(java.lang.String componentID,java.lang.String key,java.lang.String val){

    }
}
