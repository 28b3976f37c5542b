/*
 * Integration tests on one shared LocalGrid, fetched once before all tests. Command-line tools run
 * in separate JVMs through LocalGrid.java, and each test checks their exit code and output. Index,
 * export and import behaviour is checked through cache contents and through StorageManager MBean
 * attributes read over the grid's JMX connection. All tests share the grid's caches.
 */
package com.prilano.rci.dg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.index.MapIndexWithNoForwardMap;
import com.prilano.rci.dg.script.IndexCreateDelete;
import com.prilano.rci.dg.test.Console;
import com.prilano.rci.dg.test.LocalGrid;
import com.prilano.rci.dg.test.LocalGrid.Result;
import com.prilano.rci.dg.tools.VBOStats;
import com.prilano.rci.dg.tools.backup.ExportImportCallableResult;
import com.prilano.rci.dg.tools.backup.PartitionedCacheExporter;
import com.prilano.rci.dg.tools.backup.PartitionedCacheImportInvocable;
import com.prilano.rci.dg.tools.backup.PartitionedCacheImporter;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.util.extractor.ReflectionExtractor;
import com.tangosol.util.filter.EqualsFilter;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools that join the local grid or reach it over Extend, and the index extractor on a grid cache.
 */
class GridToolsTest {
    private static LocalGrid grid;

    @BeforeAll
    static void grid() throws Exception {
        grid = LocalGrid.get();
    }

    /**
     * Reads the attribute from every StorageManager MBean of the cache and ends each value with
     * ';'. Arrays go through Arrays.toString, so two members with empty IndexInfo give "[];[];".
     * The values follow the iteration order of the set that queryNames returns.
     */
    private static String storageAttribute(String cache, String attribute) throws Exception {
        MBeanServerConnection server = grid.jmx();
        StringBuilder values = new StringBuilder();
        for (ObjectName name : server.queryNames(new ObjectName("Coherence:type=StorageManager,cache=" + cache + ",*"), null)) {
            Object value = server.getAttribute(name, attribute);
            values.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value).append(';');
        }
        return values.toString();
    }

    @Test
    void vboStatsPrintsCacheSizesOverExtend() throws Exception {
        // With two entries stored, the VBOStats line for this cache must show size 2.
        LocalGrid.fill("ca.rogers.rci.dg.coh.model.vdc.event.EventVBO", 1, "a", 2, "b");
        Result result = LocalGrid.java(VBOStats.class.getName(), "1", "127.0.0.1");
        assertEquals(0, result.exit, result.out);
        assertTrue(result.out.matches("(?s).*\nca\\.rogers\\.rci\\.dg\\.coh\\.model\\.vdc\\.event\\.EventVBO +2\n.*"), result.out);
        // Splitting on "\nca.rogers." and subtracting one counts the output lines that begin with
        // that prefix.
        assertEquals(6, result.out.split("\nca\\.rogers\\.").length - 1, result.out);
    }

    private static Result indexCreateDelete(String... args) throws Exception {
        // The tool runs in a separate JVM in the current directory with the client properties, so
        // it reaches the grid as a client.
        return LocalGrid.java(new File("."), LocalGrid.clientProperties(), IndexCreateDelete.class.getName(), args);
    }

    @Test
    void indexCreateDeleteAddsAndRemovesThePofIndex() throws Exception {
        LocalGrid.fill("index.items", 1, 10, 2, 20);
        assertEquals(0, indexCreateDelete("-c", "-cache", "index.items", "-type", "java.lang.Integer", "-indexes", "0").exit);
        // Splitting on the index description and subtracting one counts its occurrences; 2 means
        // the index appears on both StorageManager MBeans.
        assertEquals(2, storageAttribute("index.items", "IndexInfo")
                .split("ConditionalIndex: Extractor=PofExtractor\\(target=VALUE, navigator=SimplePofPath\\(indices=0\\)\\)").length - 1);
        assertEquals(0, indexCreateDelete("-d", "-cache", "index.items", "-type", "java.lang.Integer", "-indexes", "0").exit);
        assertEquals("[];[];", storageAttribute("index.items", "IndexInfo"));

        // Without -type the tool exits 1 and prints the missing option with its usage line; an
        // unknown type exits 2.
        Result missing = indexCreateDelete("-c", "-cache", "index.items");
        assertEquals(1, missing.exit);
        assertTrue(missing.out.contains("Missing option: type") && missing.out.contains("usage: java " + IndexCreateDelete.class.getName()));
        assertEquals(2, indexCreateDelete("-c", "-cache", "index.items", "-type", "no.such.Type", "-indexes", "0").exit);
    }

    @Test
    @SuppressWarnings("unchecked")
    void mapIndexWithNoForwardMapServesQueries() throws Exception {
        NamedCache cache = LocalGrid.fill("index.words", 1, "one", 2, "two", 3, "three", 4, "four");
        cache.addIndex(new MapIndexWithNoForwardMap(new ReflectionExtractor("length")), false, null);
        // "one" and "two" have length 3, "three" has 5 and "four" has 4, so only keys 1 and 2
        // match.
        assertEquals(Set.of(1, 2), Set.copyOf(cache.keySet(new EqualsFilter(new ReflectionExtractor("length"), 3))));
        String indexInfo = storageAttribute("index.words", "IndexInfo");
        // ForwardIndex=false in the description shows the index was built without a forward map,
        // and the lazy .*? keeps each match within one index entry.
        assertEquals(2, indexInfo.split("ConditionalIndex: Extractor=\\.length\\(\\), .*?, Filter=AlwaysFilter, ForwardIndex=false").length - 1, indexInfo);
        // A count of 0 on both members shows that the query was served by the index and not by a
        // full scan.
        assertEquals("0;0;", storageAttribute("index.words", "NonOptimizedQueryCount"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportedCachesAreImportedIntoTheSameCaches(@TempDir Path dir) throws Exception {
        Map<Integer, String> orders = new HashMap<Integer, String>();
        for (int i = 0; i < 50; i++) {
            orders.put(i, "order-" + i);
        }
        // After the export, files with suffixes 1 and 2 must exist for this cache.
        NamedCache customerOrders = LocalGrid.fill("customer_orders");
        customerOrders.putAll(orders);
        // A List value checks that values other than strings survive the export and import.
        NamedCache items = LocalGrid.fill("export.items", "x", List.of(1, 2));

        Console.run(() -> PartitionedCacheExporter.main(new String[] { "-p", dir.toString() }));
        assertTrue(new File(dir.toFile(), "customer_orders_1.ser").exists() && new File(dir.toFile(), "customer_orders_2.ser").exists());
        // Both caches are emptied, so everything found afterwards must come from the imported
        // files.
        customerOrders.truncate();
        items.truncate();
        Console.run(() -> PartitionedCacheImporter.main(new String[] { "-p", dir.toString(), "-b", "7" }));
        assertEquals(orders, new HashMap<Object, Object>(customerOrders));
        assertEquals(List.of(1, 2), items.get("x"));
        // The cache named customer stays empty, which checks that files named
        // customer_orders_N.ser are loaded into customer_orders and not into the shorter name.
        assertEquals(0, LocalGrid.fill("customer").size());
    }

    private static long poolThreads(ThreadMXBean threads) {
        // Counts the threads whose names follow the java.util.concurrent default pool form
        // pool-N-thread-M, read through the remote ThreadMXBean proxy.
        return Arrays.stream(threads.getThreadInfo(threads.getAllThreadIds()))
                .filter(info -> info != null && info.getThreadName().matches("pool-\\d+-thread-\\d+")).count();
    }

    @Test
    @SuppressWarnings("unchecked")
    void importOfAnEmptyFileFailsAndEndsItsThreads(@TempDir Path dir) throws Exception {
        MBeanServerConnection server = grid.jmx();
        // LocalMemberId is the member behind the JMX connection, so the task is sent to the same
        // JVM whose threads are counted.
        int memberId = (Integer) server.getAttribute(new ObjectName("Coherence:type=Cluster"), "LocalMemberId");
        ThreadMXBean threads = ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
        long before = poolThreads(threads);
        PartitionedCacheImportInvocable task = new PartitionedCacheImportInvocable("DistributedCache", 2, 10);
        // An empty .ser file holds no readable data, so the import must report failure.
        task.addFilePath(Files.createFile(dir.resolve("orders_1.ser")).toString());
        InvocationService service = (InvocationService) CacheFactory.getService("InvocationService");
        Member member = (Member) service.getInfo().getServiceMembers().stream()
                .filter(each -> ((Member) each).getId() == memberId).findFirst().get();
        // query returns a map from member to result, and for this task the result is a map of
        // per-file outcomes.
        Map<String, ExportImportCallableResult> results = (Map<String, ExportImportCallableResult>) service.query(task, Set.of(member)).get(member);
        assertFalse(results.values().iterator().next().wasSuccess());
        // Pool threads may end some time after the result arrives, so the count is polled up to 50
        // times at 100 ms before the final check.
        for (int i = 0; i < 50 && poolThreads(threads) > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, poolThreads(threads));
    }
}
