/*
 * Builds CoherenceCache, CoherenceStorage and CoherenceService models from hand-made object names
 * and AttributeLists for node ids 1 and 2. The cache and storage models are fed into one
 * AggregatedCacheMetrics and the service models into one AggregatedServiceMetrics, and the tests
 * check which values are summed, which keep the maximum and which are averaged.
 */
package com.prilano.rci.dg.jmx.script.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilano.rci.dg.jmx.model.CoherenceCache;
import com.prilano.rci.dg.jmx.model.CoherenceService;
import com.prilano.rci.dg.jmx.model.CoherenceStorage;
import com.prilano.rci.dg.jmx.model.IndexInfo;

import java.util.Date;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.junit.jupiter.api.Test;

/**
 * Two members' MBean attributes, with the value types the grid returns, merged into one row.
 */
class AggregatedMetricsTest {
    /**
     * Index description template: the first %s is the footprint text and the second the content,
     * so both storage members report the same index, differing only in footprint.
     */
    private static final String INDEX = "ConditionalIndex: Extractor=PofExtractor(target=VALUE, navigator=SimplePofPath(indices=0)), "
            + "Ordered=false, Footprint=%s, Content=%s, Filter=AlwaysFilter, ForwardIndex=false";

    /**
     * Pairs names with values into Attribute entries. Each name must be a String at an even
     * position, or the cast throws ClassCastException.
     */
    private static AttributeList attributes(Object... namesAndValues) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new Attribute((String) namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }

    /**
     * The nodeId in the object name is what tells the two members of the same cache apart.
     */
    private static CoherenceCache cache(int nodeId, int size, int units, long puts) throws Exception {
        return new CoherenceCache("Coherence:type=Cache,service=DistributedCache,name=orders,nodeId=" + nodeId + ",tier=back",
                attributes("Size", size, "Units", units, "UnitFactor", 1, "QueueSize", 0, "TotalPuts", puts));
    }

    /**
     * MaxQueryDurationMillis is nodeId * 10, which gives 10 and 20, so a row value of 20 shows
     * that the maximum is kept rather than the sum. RemoveCount is 1 per member.
     */
    private static CoherenceStorage storage(int nodeId, long inserts, String footprint, String... interceptorInfo) throws Exception {
        return new CoherenceStorage("Coherence:type=StorageManager,service=DistributedCache,cache=orders,nodeId=" + nodeId,
                attributes("IndexInfo", new String[] { String.format(INDEX, footprint, 2) }, "EventInterceptorInfo", interceptorInfo,
                        "MaxQueryDescription", "", "NonOptimizedQueryCount", 0L, "OptimizedQueryCount", 0L,
                        "MaxQueryDurationMillis", (long) nodeId * 10, "InsertCount", inserts, "RemoveCount", 1L));
    }

    @Test
    void cacheRowSumsMembersIndexFootprintsAndInterceptorExceptions() throws Exception {
        // A whole number of seconds, so the value survives Date.toString, which drops
        // milliseconds, and can be parsed back to an equal Date.
        Date failure = new Date(1_765_000_000_000L);
        // The row is built from the full object name, and the cache and service names asserted
        // below are taken from it.
        AggregatedCacheMetrics metrics = new AggregatedCacheMetrics(cache(1, 0, 0, 0).getName());
        metrics.update(cache(1, 3, 360, 3L));
        metrics.update(cache(2, 2, 240, 2L));
        // Interceptor info arrives as "Key: value" lines. The LastException line holds the date
        // followed by a stack trace on the lines after it.
        metrics.update(storage(1, 3L, "88", "Interceptors: [EventsHelper]", "ExceptionCount: 2",
                "LastException: " + failure + "\njava.lang.IllegalStateException: boom\n\tat x.Y.z(Y.java:1)"));
        // The empty LastException from member 2 must not replace member 1's date, while its
        // ExceptionCount of 1 is added to 2 to give 3.
        metrics.update(storage(2, 2L, "1.5KB", "Interceptors: [EventsHelper]", "ExceptionCount: 1", "LastException: "));

        assertEquals("orders", metrics.getCacheName());
        assertEquals("DistributedCache", metrics.getServiceName());
        // Sizes and units add across members: 3 + 2 = 5 and 360 + 240 = 600, while the unit factor
        // stays 1.
        assertEquals(5, metrics.getSize());
        assertEquals(600, metrics.getUnits());
        assertEquals(1, metrics.getUnitsFactor());
        assertEquals(5, metrics.getTotalPuts());
        // Insert counts come from the storage updates (3 + 2), and removes are 1 + 1.
        assertEquals(5, metrics.getInsertCount());
        assertEquals(2, metrics.getRemoveCount());
        assertEquals(20, metrics.getMaxQueryDurationMillis());
        // Both members report the same index, so it is kept once and its footprints are summed: 88
        // bytes plus 1.5KB read as 1.5 * 1024 = 1536.
        assertEquals(1, metrics.getIndexInfo().size());
        assertEquals(88 + 1536, IndexInfo.sumFootprint(metrics.getIndexInfo().values()), 0.01);
        assertEquals("[EventsHelper]", metrics.getEventInterceptorInfo_Interceptors());
        assertEquals(3, metrics.getEventInterceptorInfo_ExceptionCount());
        assertEquals(failure, metrics.getEventInterceptorInfo_LastException());
    }

    /**
     * TaskMaxBacklog equals the node id, so the row's 2 is the larger of 1 and 2, while a
     * TaskBacklog of 1 per member sums to 2.
     */
    private static CoherenceService service(int nodeId, int threads, long maxDuration, float average) throws Exception {
        return new CoherenceService("Coherence:type=Service,name=DistributedCache,nodeId=" + nodeId,
                attributes("TaskBacklog", 1, "TaskCount", 10L, "TaskMaxBacklog", nodeId, "ThreadCount", threads,
                        "EventBacklog", 0, "EventCount", 5L, "RequestMaxDuration", maxDuration,
                        "RequestAverageDuration", average, "RequestPendingCount", 0L, "StatusHA", "NODE-SAFE",
                        "BackupCount", 1, "PartitionsAll", 257, "PartitionsUnbalanced", 0, "Type", "DistributedCache"));
    }

    @Test
    void serviceRowSumsCountsKeepsMaximaAndAveragesTheAverages() throws Exception {
        AggregatedServiceMetrics metrics = new AggregatedServiceMetrics("DistributedCache");
        metrics.update(service(1, 2, 40L, 1.0f));
        metrics.update(service(2, 3, 25L, 3.0f));

        // The averages are averaged rather than added: (1.0 + 3.0) / 2 = 2.0. The maximum duration
        // is the larger of 40 and 25.
        assertEquals(2.0f, metrics.getRequestAverageDuration());
        assertEquals(40L, metrics.getRequestMaxDuration());
        assertEquals(2, metrics.getTaskBacklog());
        assertEquals(2, metrics.getTaskMaxBacklog());
        // Counts add: TaskCount 10 + 10, ThreadCount 2 + 3 and EventCount 5 + 5, while StatusHA
        // and PartitionsAll stay as each member reports them rather than doubling.
        assertEquals(20L, metrics.getTaskCount());
        assertEquals(5, metrics.getThreadCount());
        assertEquals(10L, metrics.getEventCount());
        assertEquals("NODE-SAFE", metrics.getStatusHA());
        assertEquals(257, metrics.getPartitionsAll());
    }
}
