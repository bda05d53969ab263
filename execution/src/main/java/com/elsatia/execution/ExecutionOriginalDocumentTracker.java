/*
 * Declares what an execution uses to follow processed documents by path: counting steps,
 * blacklisting, combining, marking retryability, plus handing out and closing execution loggers.
 */
package com.elsatia.execution;

import java.util.logging.Logger;

public interface ExecutionOriginalDocumentTracker 
{
    boolean isDiagnosticMode();

    void incrementSteps(String processedDocPath);

    boolean isInBlacklist(String processedDocPath);

    String blacklistDocs(String processedDocPath, Throwable processingFailureReason, Object processingError);

    void setRetryable(String processedDocPath, boolean retryable);

    void close();

    ExecutionLogger getExecutionLogger(String containerId);

    void closeExecutionLogger(Logger executionLogger);

    void combineDocs(String processedDocPath);
}
