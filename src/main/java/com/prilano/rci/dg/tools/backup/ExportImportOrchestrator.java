package com.prilano.rci.dg.tools.backup;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.Invocable;
import com.tangosol.net.InvocationObserver;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * An abstract class responsible for delegating tasks to cluster members, awaiting their responses,
 * and reporting on those results.  Future implementations of this class may be helpful in cases where
 * it's advantageous to serially or in parallel export/import items or affect their post-processing
 * in other ways.
 *
 * Implementing classes should override `createTasks`, which should return a Map of Invocable objects and their
 * intended Members.
 */
public abstract class ExportImportOrchestrator {
    protected static final String DEFAULT_CACHE_SERVICE_NAME = "DistributedCache";
    protected static final String DEFAULT_DIRECTORY_PATH = ".";
    protected static final String DEFAULT_INVOCATION_SERVICE_NAME = "InvocationService";
    protected static final int DEFAULT_NUMBER_OF_THREADS = 4;

    /**
     * The cache to export to file (optional; all caches are processed if omitted)
     */
    private String cacheName;
    /**
     * The name of the partitioned cache service with the data that we'd like to affect
     */
    private String cacheServiceName;
    /**
     * A directory to host the output resulting from the execution of the submitted Invocables
     */
    private String directoryPath;
    /**
     * A map of Member and respective {@link com.prilano.rci.dg.tools.backup.ExportImportInvocableResult}, from our call
     * to `invocationService.execute(...)`.
     */
    private Map<Member, ExportImportInvocableResult> invocationResults = new HashMap<Member, ExportImportInvocableResult>();
    /**
     * The invocation service that will delegate work to our cluster members
     */
    private InvocationService invocationService;
    /**
     * The number of threads to allocate to processing cache exports (and thus the size of the thread pool)
     */
    private int numberOfThreads;

    /**
     * Empty or null service names and directory fall back to defaults; numberOfThreads is taken as
     * given and is not defaulted.
     */
    public ExportImportOrchestrator(String cacheName,
                                    String cacheServiceName,
                                    String directoryPath,
                                    String invocationServiceName,
                                    int numberOfThreads)
    {
        this.cacheName = cacheName;
        this.cacheServiceName = (cacheServiceName == null || cacheServiceName.isEmpty())
                ? DEFAULT_CACHE_SERVICE_NAME
                : cacheServiceName;

        this.directoryPath = (directoryPath == null || directoryPath.isEmpty())
                ? DEFAULT_DIRECTORY_PATH
                : directoryPath;

        // Determine the invocation service name, defaulting as necessary
        String theInvocationServiceName = (invocationServiceName == null || invocationServiceName.isEmpty())
                ? DEFAULT_INVOCATION_SERVICE_NAME
                : invocationServiceName;

        // Get the service for that invocation service name
        this.invocationService = (InvocationService) CacheFactory.getService(theInvocationServiceName);
        this.numberOfThreads = numberOfThreads;
    }

    protected String getCacheName() {
        return cacheName;
    }

    protected String getCacheServiceName() {
        return cacheServiceName;
    }

    protected String getDirectoryPath() {
        return directoryPath;
    }

    protected InvocationService getInvocationService() {
        return invocationService;
    }

    protected int getNumberOfThreads() {
        return numberOfThreads;
    }

    public void orchestrate() {
        // We must have storage members to execute the exporter
        if (getStorageMembers().size() == 0) {
            throw new IllegalStateException("There must be storage members in the cluster for export or import to run.");
        }

        // Note the start time for reporting execution time later
        long startTime = System.currentTimeMillis();

        // Get the tasks to execute on cluster members
        Map<Member, Invocable> tasks = createTasks();
        // One count per task; every observer callback counts down exactly once, so await returns
        // only after each Member has completed, failed or left.
        CountDownLatch countDownLatch = new CountDownLatch(tasks.size());
        // The same observer serves every task; invocationResults is written from its callbacks, so
        // it is read only after the latch releases.
        InvocationObserver observer = newInvocationObserver(countDownLatch, startTime);

        // For each member and its task...
        for (Map.Entry<Member, Invocable> entry : tasks.entrySet()) {
            // Stash its member and its task object
            Member member = entry.getKey();
            Invocable invocable = entry.getValue();

            // And then execute that task on that member
            getInvocationService().execute(invocable, Collections.singleton(member), observer);
        }

        try {
            // Now await the results of all of our invocations...
            countDownLatch.await();

            // And when that's done, report on the results of our invocations
            reportResults(System.currentTimeMillis() - startTime);
        } catch (InterruptedException ex) {
            // On interruption no report is produced and the interrupt status is not restored.
            CacheFactory.log("Interrupted while awaiting invocation completion.");
            CacheFactory.log(ex);
        }
    }

    // This abstract method must be overridden by implementing non-abstract classes in order to create the tasks that
    // should be executed in the cluster.
    protected abstract Map<Member, Invocable> createTasks();

    protected DistributedCacheService getDistributedCacheService() {
        return (DistributedCacheService) CacheFactory.getService(getCacheServiceName());
    }

    /**
     * Storage members are those with ownership enabled on the cache service, not all cluster
     * members.
     */
    protected Set<Member> getStorageMembers() {
        return getDistributedCacheService().getOwnershipEnabledMembers();
    }

    private boolean hadFailures() {
        for (Map.Entry<Member, ExportImportInvocableResult> entry : invocationResults.entrySet()) {
            if (!entry.getValue().wasSuccess()) {
                return true;
            }
        }

        return false;
    }

    private InvocationObserver newInvocationObserver(final CountDownLatch countDownLatch, final long startTime) {
        return new InvocationObserver() {
            @Override
            @SuppressWarnings("unchecked")
            public void memberCompleted(Member member, Object result) {
                // We know that our Member result is a Map of ExportImportCallableResults keyed by cache name, so cast
                // it to that type so that we can use it in our ExportImportInvocableResult constructor.
                Map<String, ExportImportCallableResult> callableResults = (Map<String, ExportImportCallableResult>) result;

                // Measured from orchestration start, not from this Member's task start, so it
                // includes queueing and dispatch time.
                long executionTime = System.currentTimeMillis() - startTime;

                // Store this Member's result according to its Member
                invocationResults.put(member, new ExportImportInvocableResult(callableResults, executionTime));
                // Counting down before logging lets the waiting thread proceed as soon as the
                // result is stored.
                countDownLatch.countDown();
                CacheFactory.log(String.format("Task completed on %s.", member));
            }

            @Override
            public void memberFailed(Member member, Throwable throwable) {
                // If a member fails mid-task, should we just assume that all of its work is going to fail?  Let's note
                // its Throwable and log it for examination.
                invocationResults.put(member, new ExportImportInvocableResult(throwable));
                countDownLatch.countDown();
                CacheFactory.log(String.format("Task failed on %s.", member));
                CacheFactory.log(throwable);
            }

            @Override
            public void memberLeft(Member member) {
                // The member left before the task completed; note that and log it
                invocationResults.put(member, new ExportImportInvocableResult(true));
                countDownLatch.countDown();
                CacheFactory.log(String.format("Member left before task completed: %s", member));
            }

            @Override
            public void invocationCompleted() {
                // No-op; when an invocation completes, we will have already logged the result as part of executing
                // one of the above-defined delegate methods
            }
        };
    }

    private void reportFailures() {
        CacheFactory.log(String.format("%s encountered the following failures; see member logs for more detail:", getClass().getSimpleName()));
        for (Map.Entry<Member, ExportImportInvocableResult> entry : invocationResults.entrySet()) {
            entry.getValue().logFailures(entry.getKey());
        }
    }

    /**
     * Here we handle the reporting of execution results for all members using this orchestrator.  If we encountered
     * any failures, we output those for examination with calls to CacheFactory.log().  If we encountered no failures
     * then we output success messaging and the number of cache entries processed by all participating Members.
     *
     * @param executionTime the overall number of milliseconds elapsed since the orchestration started
     */
    private void reportResults(long executionTime) {
        // If any of our results contained failure metadata, let's emit that to the logs...
        if (hadFailures()) {
            reportFailures();
        }
        // Otherwise, we're successful!  Yay!
        else {
            reportSuccessAndStatistics(executionTime);
        }
    }

    private void reportSuccessAndStatistics(long executionTime) {
        // We'll want to count the total number of cache entries processed
        long totalEntries = 0L;
        long totalTime = 0L;

        // Starts at Long.MAX_VALUE so the first Member always sets the minimum; with no results
        // the report would show this value and a null Member.
        long minimumTime = Long.MAX_VALUE;
        Member minimumMember = null;
        // A Member with 0ms never replaces the initial maximum, so maximumMember can stay null if
        // every time is zero.
        long maximumTime = 0L;
        Member maximumMember = null;

        // Set up a map to count the number of entries processed for each cache
        Map<String, Integer> entriesByCache = new HashMap<String, Integer>();

        // We are in success mode; increment our total with the numbers of valid cache entries imported
        for (Map.Entry<Member, ExportImportInvocableResult> entry : invocationResults.entrySet()) {
            Member member = entry.getKey();
            ExportImportInvocableResult result = entry.getValue();
            totalEntries += result.countEntries(entriesByCache);
            long itsExecutionTime = result.getExecutionTime();

            // Total of all entry import times
            totalTime += itsExecutionTime;

            // Track maximum and minimum import time, in milliseconds
            if (itsExecutionTime < minimumTime) {
                minimumTime = itsExecutionTime;
                minimumMember = member;
            }
            if (itsExecutionTime > maximumTime) {
                maximumTime = itsExecutionTime;
                maximumMember = member;
            }
        }

        // Provide a total number of milliseconds spent executing
        CacheFactory.log(String.format("%s ran successfully in %dms overall",
                getClass().getSimpleName(),
                executionTime));

        // Provide an average execution time per member
        CacheFactory.log(String.format("Average execution time per Member: %dms",
                totalTime / invocationResults.size()));

        // Provide maximum and minimum execution times, and their associated cluster members
        CacheFactory.log(String.format("Maximum execution time: %dms on %s", maximumTime, maximumMember));
        CacheFactory.log(String.format("Minimum execution time: %dms on %s", minimumTime, minimumMember));

        CacheFactory.log(String.format("%d cache entries processed in total; breakdown by cache follows:", totalEntries));

        // Sorted so the per-cache breakdown prints in a stable alphabetical order regardless of
        // HashMap iteration.
        for (Map.Entry<String, Integer> entry : sort(entriesByCache.entrySet())) {
            CacheFactory.log(String.format("%s: %d entries", entry.getKey(), entry.getValue()));
        }
    }

    private List<Map.Entry<String, Integer>> sort(Set<Map.Entry<String, Integer>> entrySet) {
        // Order the entries alphabetically by cache name
        Comparator<Map.Entry<String, Integer>> comparator = new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> one, Map.Entry<String, Integer> another) {
                // Cache names are map keys and assumed non-null; a null name would throw here.
                return one.getKey().compareTo(another.getKey());
            }
        };

        List<Map.Entry<String, Integer>> entryList = new ArrayList<Map.Entry<String, Integer>>(entrySet);
        Collections.sort(entryList, comparator);

        return entryList;
    }
}
