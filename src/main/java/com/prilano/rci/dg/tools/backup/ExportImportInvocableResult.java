package com.prilano.rci.dg.tools.backup;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;

import java.util.Map;

/**
 * An object to hold the result of an Invocable that effects an export to or import from file.
 *
 * Since a single Invocable involves the export of (possibly more than one) cache to file, the result of the
 * Invocable's execution will consist of a Map of {@link com.prilano.rci.dg.tools.backup.ExportImportCallableResult}
 * objects, keyed by the cache they affect.  Exceptions may be raised by an Invocable's execution that aren't
 * related to the invocation of their internal Callables; instead, they may be Throwable instances, which should be logged
 * for debugging purposes.  As well, the Member on which the Invocable had been executing may leave the cluster before
 * the Invocable completes; in this case, we set the memberLeft flag to true.
 *
 * It's worth noting here that the data associated with {@link com.prilano.rci.dg.tools.backup.ExportImportCallableResult}
 * may be useful to those seeking coarse metrics regarding the speed or size of an import/export operation; however,
 * it may also be useful to log their content for debugging purposes.
 */
public class ExportImportInvocableResult {
    /**
     * Null unless the constructor that takes Callable results was used; countEntries and
     * logCallableFailures assume it is set.
     */
    private Map<String, ExportImportCallableResult> callableResults;
    private long executionTime;
    private boolean memberLeft;
    private String throwableClassName;
    private String throwableMessage;

    public ExportImportInvocableResult() {
    }

    /**
     * Constructor for a correctly-internally-behaved Invocable.
     *
     * @param callableResults the Map of ExportImportCallableResult objects, keyed by cache name
     * @param executionTime the number of milliseconds spent running this Invocable
     */
    public ExportImportInvocableResult(Map<String, ExportImportCallableResult> callableResults, long executionTime) {
        this.callableResults = callableResults;
        this.executionTime = executionTime;
    }

    /**
     * Constructor for an Invocable that resulted in a Throwable not related to the execution of a Callable.
     *
     * @param throwable the thrown Throwable
     */
    public ExportImportInvocableResult(Throwable throwable) {
        this.throwableClassName = throwable.getClass().getName();
        this.throwableMessage = throwable.getMessage();
    }

    /**
     * Constructor for an Invocable on a Member that left the cluster before the Invocable completed.
     *
     * @param memberLeft whether a Member left the cluster before the Invocable's completion
     */
    public ExportImportInvocableResult(boolean memberLeft) {
        this.memberLeft = memberLeft;
    }

    public Map<String, ExportImportCallableResult> getCallableResults() {
        return callableResults;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    /**
     * Add the counts of entries found in this object to the given results map and then return the number of entries
     * pertaining to this object, in total.
     *
     * @param entriesByCache the map holding a count of the entries imported per cache
     * @return the total number of entries present in this object's children keys
     */
    public long countEntries(Map<String, Integer> entriesByCache) {
        // We'll want to accumulate the total number of entries processed
        long totalNumberOfEntries = 0L;

        // For each of the callables executed...
        for (Map.Entry<String, ExportImportCallableResult> entry : callableResults.entrySet()) {
            // ... count their entries and increment our total accordingly.
            totalNumberOfEntries += entry.getValue().countEntries(entriesByCache);
        }

        return totalNumberOfEntries;
    }

    public boolean isMemberLeft() {
        return memberLeft;
    }

    public String getThrowableClassName() {
        return throwableClassName;
    }

    public String getThrowableMessage() {
        return throwableMessage;
    }

    /**
     * Only failures of individual Callables count here; a Throwable or a departed Member is
     * checked separately in wasSuccess.
     */
    public boolean hadCallableFailures() {
        // Results built from a Throwable or a departed Member carry no Callable results
        if (callableResults == null) {
            return false;
        }

        for (Map.Entry<String, ExportImportCallableResult> entry : callableResults.entrySet()) {
            if (!entry.getValue().wasSuccess()) {
                return true;
            }
        }

        return false;
    }

    public boolean wasSuccess() {
        // If there is a Throwable present in our results, then we can be sure that the Invocable did not complete
        // successfully (a non-null Throwable class name indicates one was encountered).  Likewise if the Member left
        // before completing.  As well, if any of the Callable-related results were not successful, we knew that we
        // encountered an issue.
        return !memberLeft && getThrowableClassName() == null && !hadCallableFailures();
    }

    /**
     * Called only after hadCallableFailures returned true, which guarantees callableResults is
     * non-null.
     */
    private void logCallableFailures() {
        for (Map.Entry<String, ExportImportCallableResult> entry : callableResults.entrySet()) {
            entry.getValue().logFailures(entry.getKey());
        }
    }

    /**
     * If we were unsuccessful, output whatever information we have associated with that unsuccessfulness.
     *
     * @param member the Member on which this invocation was executed
     */
    public void logFailures(Member member) {
        if (wasSuccess()) {
            return;
        }

        // The Member prints through its own toString, which the log relies on to identify the
        // node.
        CacheFactory.log(String.format("Failures encountered in %s:", member));
        if (getThrowableClassName() != null) {
            CacheFactory.log(String.format("A Throwable of class %s was thrown with message %s",
                    getThrowableClassName(),
                    getThrowableMessage()));
        }

        if (hadCallableFailures()) {
            CacheFactory.log("The following Callable execution failures were encountered:");
            logCallableFailures();
        }
    }
}
