/*
 * Every test shares the LocalGrid from @BeforeAll, fills its own caches through this JVM, runs a
 * script's main with jmxArgs pointing at m1's agent, and checks the output with whole-line regexes
 * or substring counts. Scripts run through LocalGrid.java also have their exit code checked. Data
 * put by one test stays in the grid for the rest of the run, so each test uses its own cache
 * names.
 */
package com.valmetro.dg.jmx.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.rci.dg.jmx.JMXConnectionFactory;
import com.prilano.rci.dg.jmx.JMXConnectionProvider;
import com.prilano.rci.dg.jmx.collector.BatchRun;
import com.prilano.rci.dg.mbean.Log4JLogLevelSetter;
import com.prilano.rci.dg.test.Console;
import com.prilano.rci.dg.test.LocalGrid;
import com.prilano.rci.dg.test.LocalGrid.Result;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.ExtensibleConfigurableCacheFactory.DependenciesHelper;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.XmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JMX scripts against the local grid, started through main as a user starts them; those that
 * call System.exit run in a child JVM.
 */
class JmxScriptsTest {
    private static LocalGrid grid;

    @BeforeAll
    static void grid() throws Exception {
        grid = LocalGrid.get();
    }

    private static boolean hasLine(String out, String regex) {
        // The regex must match a whole line, since MULTILINE makes ^ and $ match at each line
        // break.
        return Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(out).find();
    }

    private static int count(String out, String text) {
        // Counts non-overlapping matches: split with limit -1 keeps trailing empty parts, so n
        // matches give n + 1 parts. For example, "a x b x" split on x gives 3 parts, a count of 2.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void dashboardShowsClusterMembersServicesAndCaches() throws Exception {
        LocalGrid.fill("dashboard.orders", "a", 1, "b", 2, "c", 3);
        String out = Console.run(() -> Dashboard.main(grid.jmxArgs()));
        // Cluster row: the name, then 3 members (m1, m2 and this JVM), then the edition and
        // version the grid reports.
        assertTrue(hasLine(out, "tools-test\\s+3\\s+Development\\s+14\\.1\\.1\\.0\\.20"), out);
        assertTrue(out.contains("Number of proxies: 1"), out);
        // Exactly two members carry the cache-server role.
        assertEquals(2, count(out, " cache-server "), out);
        // The service row ends with NODE-SAFE, a backup count of 1, 257 partitions and 0
        // unbalanced.
        assertTrue(hasLine(out, "DistributedService-VDC\\s+.*\\s+NODE-SAFE\\s+1\\s+257\\s+0"), out);
        // Without -detail, dashboard.orders is listed as orders, with size 3 and the
        // [EventsHelper] interceptor.
        assertTrue(hasLine(out, "orders\\s+DistributedCache\\s+3\\s+-\\s+\\d+\\s+0\\s+0\\s+\\[EventsHelper\\]\\s+-"), out);
        assertTrue(out.contains("Total size of cluster (primary data): "), out);

        // Passing -rmiPort switches to the RMI connection, and -detail lists the full cache name.
        String detail = Console.run(() -> Dashboard.main(grid.jmxArgs("-detail", "-rmiPort", String.valueOf(grid.rmiPort))));
        assertTrue(detail.contains("RMIJMXConnection"), detail);
        assertTrue(hasLine(detail, "dashboard\\.orders\\s+DistributedCache\\s+3\\s.*"), detail);
    }

    @Test
    void alertingComparesThresholdsWithCollectedValues() throws Exception {
        // Low thresholds that pass: storage 2 matches the two storage members that were collected.
        String ok = Console.run(() -> Alerting.main(grid.jmxArgs("-storage", "2", "-memAvail", "1", "-successRate", "0.1", "-eventBacklog", "100")));
        assertTrue(hasLine(ok, "Collected\\s+2\\s+.*"), ok);
        assertTrue(hasLine(ok, "Status\\s+OK\\s+OK\\s+OK\\s+OK"), ok);
        // Raising storage to 3 and memAvail to 100000 gives two WARNING! columns, while the
        // unchanged thresholds stay OK.
        String warning = Console.run(() -> Alerting.main(grid.jmxArgs("-storage", "3", "-memAvail", "100000", "-successRate", "0.1", "-eventBacklog", "100")));
        assertTrue(hasLine(warning, "Status\\s+WARNING!\\s+OK\\s+WARNING!\\s+OK"), warning);
    }

    @Test
    void checkClusterStatusHAExitsOkOrEndangered() throws Exception {
        Result safe = LocalGrid.java(CheckClusterStatusHA.class.getName(), grid.jmxArgs());
        assertEquals(0, safe.exit, safe.out);
        assertTrue(safe.out.contains("Result: 0=OK"));
        // The cms cluster has a single storage member, so its services report ENDANGERED and the
        // check exits 1. -cms selects the extended MBean names.
        Result single = LocalGrid.java(CheckClusterStatusHA.class.getName(), "-host", "127.0.0.1", "-jmxPort",
                String.valueOf(grid.cmsJmxPort), "-cms");
        assertEquals(1, single.exit, single.out);
        assertTrue(single.out.contains("Result: 1=ENDANGERED"));
    }

    /**
     * Runs a persistence tool in a child JVM and requires exit 0, with its output as the failure
     * message.
     */
    private static void persistence(String tool, String... args) throws Exception {
        Result result = LocalGrid.java(tool, grid.jmxArgs(args));
        assertEquals(0, result.exit, result.out);
    }

    private static String snapshots() throws Exception {
        return Console.run(() -> ListSnapshots.main(grid.jmxArgs("-service", "DistributedCache")));
    }

    @Test
    void snapshotsAreMadeListedArchivedRetrievedRecoveredAndRemoved() throws Exception {
        // The steps depend on their order: s1 is created, archived, deleted from the service,
        // retrieved from the archive, used to recover the changed value, then removed from the
        // archive and the service.
        NamedCache cache = LocalGrid.fill("snapshot.items", "k", "saved");
        String snapshot = Snapshot.class.getName();
        String archive = Archive.class.getName();
        persistence(snapshot, "-c", "-snapshot", "s1", "-service", "DistributedCache");
        assertTrue(snapshots().contains("DistributedCache snapshots: s1\n"));
        persistence(archive, "-c", "-snapshot", "s1", "-service", "DistributedCache");
        persistence(snapshot, "-d", "-snapshot", "s1", "-service", "DistributedCache");
        assertFalse(snapshots().contains("s1"));
        persistence(archive, "-r", "-snapshot", "s1", "-service", "DistributedCache");
        assertTrue(snapshots().contains("DistributedCache snapshots: s1\n"));
        // Changing the value after the snapshot lets the recover step show that the saved value
        // came back.
        cache.put("k", "changed");
        persistence(snapshot, "-r", "-snapshot", "s1", "-service", "DistributedCache");
        assertEquals("saved", cache.get("k"));
        persistence(archive, "-d", "-snapshot", "s1", "-service", "DistributedCache");
        persistence(snapshot, "-d", "-snapshot", "s1", "-service", "DistributedCache");

        // Deleting an unknown snapshot exits 1 and prints the grid's error text.
        Result unknown = LocalGrid.java(snapshot, grid.jmxArgs("-d", "-snapshot", "nosuch", "-service", "DistributedCache"));
        assertEquals(1, unknown.exit, unknown.out);
        assertTrue(unknown.out.contains("Invocation failed for DistributedCache! A snapshot named \"nosuch\" does not exist"));
    }

    private static void awaitService(String name, boolean present) throws Exception {
        ObjectName pattern = new ObjectName("Coherence:type=Service,name=" + name + ",*");
        // Polls up to 100 times at 100 ms until the service's MBeans appear (present true) or
        // disappear (present false), and returns quietly on timeout.
        for (int i = 0; i < 100 && grid.jmx().queryNames(pattern, null).isEmpty() == present; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void listSnapshotsGoesOnPastAServiceWithoutCoordinator() throws Exception {
        // a distributed service that runs on this storage-disabled member alone has no coordinator
        ExtensibleConfigurableCacheFactory factory = new ExtensibleConfigurableCacheFactory(DependenciesHelper.newInstance(XmlHelper.loadXml(
                "<cache-config xmlns=\"http://xmlns.oracle.com/coherence/coherence-cache-config\"><caching-scheme-mapping><cache-mapping>"
                + "<cache-name>*</cache-name><scheme-name>only</scheme-name></cache-mapping></caching-scheme-mapping><caching-schemes>"
                + "<distributed-scheme><scheme-name>only</scheme-name><service-name>ClientOnlyService</service-name></distributed-scheme>"
                + "</caching-schemes></cache-config>")));
        // The config maps every cache name to ClientOnlyService, which ensureCache starts on this
        // JVM.
        factory.ensureCache("client.only", getClass().getClassLoader());
        awaitService("ClientOnlyService", true);
        try {
            String out = Console.run(() -> ListSnapshots.main(grid.jmxArgs()));
            // The script must go on past ClientOnlyService to the other services and print Done!.
            assertTrue(out.contains("DistributedService-VDC snapshots: ") && out.contains("Done!"), out);
        } finally {
            // The factory is disposed and the service is awaited away, so later tests do not see
            // it.
            factory.dispose();
            awaitService("ClientOnlyService", false);
        }
    }

    @Test
    void collectorRunConnectsAgainAfterAFailedFirstConnection() throws Exception {
        // The first run points at a freshly released port, so connecting fails. The provider reads
        // the same Properties on every call, so changing jmxPort before the second run redirects
        // it to m1.
        Properties properties = new Properties();
        properties.setProperty("mode", "basic");
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("jmxPort", String.valueOf(LocalGrid.freePort()));
        StatusHACollector collector = new StatusHACollector(new JMXConnectionProvider() {
            public MBeanServerConnection getConnection() throws IOException {
                return JMXConnectionFactory.getConnection(properties);
            }

            public Properties getApplicationProperties() {
                return properties;
            }
        });
        List<Object> batches = new ArrayList<Object>();
        collector.addObserver((source, batch) -> batches.add(batch));
        collector.run();
        properties.setProperty("jmxPort", String.valueOf(grid.jmxPort));
        collector.run();
        // Only the successful run notified the observer, so exactly one batch arrived, and it
        // holds distributed service metrics.
        assertEquals(1, batches.size());
        assertFalse(((BatchRun) batches.get(0)).getDistributedServiceMetrics().isEmpty());
    }

    @Test
    void resetStatisticsDropsTheServiceCounters() throws Exception {
        // Five puts raise the request counters before the reading is taken, so a reset has
        // something to lower.
        LocalGrid.fill("reset.items", 1, 1, 2, 2, 3, 3, 4, 4, 5, 5);
        MBeanServerConnection server = grid.jmx();
        ObjectName service = new ObjectName("Coherence:type=Service,name=DistributedCache,nodeId=1");
        long before = (Long) server.getAttribute(service, "RequestTotalCount");
        String out = Console.run(() -> ResetStatistics.main(grid.jmxArgs()));
        assertTrue(out.contains("resetStatistics() on Coherence:type=Service,name=DistributedCache,nodeId=1"), out);
        // The check compares with the earlier reading rather than zero, since new requests may
        // arrive between the reset and the read.
        assertTrue((Long) server.getAttribute(service, "RequestTotalCount") < before);
    }

    @Test
    void runGCRunsOnEachMemberOfTheRole() throws Exception {
        String out = Console.run(() -> RunGC.main(grid.jmxArgs("-gcdelay", "0")));
        // Without -role, gc() is invoked on two of the three members. With a role no member has,
        // all three are skipped and none is invoked.
        assertEquals(2, count(out, "Invoking gc() on node "), out);
        String none = Console.run(() -> RunGC.main(grid.jmxArgs("-gcdelay", "0", "-role", "no-such-role")));
        assertEquals(0, count(none, "Invoking gc()"), none);
        assertEquals(3, count(none, "Skipping node "), none);
    }

    @Test
    void truncateEmptiesNamedCachesThenAll() throws Exception {
        NamedCache first = LocalGrid.fill("truncate.first", 1, 1);
        NamedCache second = LocalGrid.fill("truncate.second", 1, 1);
        NamedCache other = LocalGrid.fill("vdc.truncate", 1, 1);
        // With no JMX arguments, -caches empties only the two listed caches; vdc.truncate keeps
        // its entry until -all.
        Console.run(() -> Truncate.main(new String[] { "-caches", "truncate.first,truncate.second" }));
        assertEquals(List.of(0, 0, 1), List.of(first.size(), second.size(), other.size()));
        Console.run(() -> Truncate.main(grid.jmxArgs("-all")));
        assertEquals(0, other.size());
    }

    /**
     * Each dashboard runs in a child JVM inside dir, where its metrics file stays between runs.
     */
    private static Result dashboard(Class<?> main, File dir) throws Exception {
        return LocalGrid.java(dir, List.of(), main.getName(), grid.jmxArgs());
    }

    @Test
    void cacheDashboardsShowDeltasBetweenRuns(@TempDir Path dir) throws Exception {
        LocalGrid.fill("rc-v21.accounts", 1, "a");
        LocalGrid.fill("vdc.CustomerAccountVBO", 1, "a");
        LocalGrid.fill("vdc.orders", 1, "a");
        Result first = dashboard(RCDashboard.class, dir.toFile());
        // The first run has no earlier file. After two new keys and one update, the second run's
        // numbers move against the values the first run stored.
        assertTrue(hasLine(first.out, "accounts\\s+DistributedService-RC-V21\\s+0\\s+0\\s+0\\s+1\\s+1\\s+0\\s+1\\s+.*"), first.out);
        LocalGrid.fill("rc-v21.accounts", 2, "b", 3, "c", 1, "updated");
        Result second = dashboard(RCDashboard.class, dir.toFile());
        assertTrue(hasLine(second.out, "accounts\\s+DistributedService-RC-V21\\s+2\\s+0\\s+3\\s+3\\s+3\\s+0\\s+4\\s+.*"), second.out);

        Result vbo = dashboard(VBODashboard.class, dir.toFile());
        assertTrue(hasLine(vbo.out, "CustomerAccountVBO\\s+DistributedService-VDC\\s+0\\s+0\\s+0\\s+1\\s+.*"), vbo.out);
        assertFalse(vbo.out.contains("orders"));
        // Each dashboard has its own file, so VBOMetrics.ser is missing on the first VBO run even
        // though RCMetrics.ser exists.
        assertTrue(vbo.out.contains("VBOMetrics.ser not found, first run?"));
        // VDC lists orders but not CustomerAccountVBO, the reverse of the VBO dashboard.
        Result vdc = dashboard(VDCDashboard.class, dir.toFile());
        assertTrue(hasLine(vdc.out, "orders\\s+DistributedService-VDC\\s+0\\s+0\\s+0\\s+1\\s+.*"), vdc.out);
        assertFalse(vdc.out.contains("CustomerAccountVBO"));
        // The four runs leave exactly one .ser file per dashboard.
        assertEquals(List.of("RCMetrics.ser", "VBOMetrics.ser", "VDCMetrics.ser"), Arrays.stream(dir.toFile().list()).sorted().toList());
    }

    @Test
    void log4JLevelIsSetOnEveryMember() throws Exception {
        // After the script runs, each tools MBean is asked through listLoggers whether the logger
        // now has the DEBUG level.
        String out = Console.run(() -> Log4JLogLevelSetter.main(grid.jmxArgs("-logger", "tools.test", "-level", "DEBUG")));
        assertTrue(out.contains("Logging level set to DEBUG for logger tools.test"), out);
        assertTrue(out.contains("tools.test - DEBUG"), out);
        MBeanServerConnection server = grid.jmx();
        int members = 0;
        for (ObjectName name : server.queryNames(new ObjectName("Coherence:type=Rogers,Domain=Tools,name=Log4J,nodeId=*"), null)) {
            String[] loggers = (String[]) server.invoke(name, "listLoggers", new Object[0], new String[0]);
            assertTrue(Arrays.asList(loggers).contains("tools.test - DEBUG"), name.toString());
            members++;
        }
        // At least two members must expose the Log4J MBean.
        assertTrue(members >= 2);
        // Without -level, the script prints its usage line.
        assertTrue(Console.run(() -> Log4JLogLevelSetter.main(grid.jmxArgs("-logger", "tools.test")))
                .contains("usage: java " + Log4JLogLevelSetter.class.getName()));
    }
}
