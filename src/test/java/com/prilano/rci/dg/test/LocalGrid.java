/*
 * get lazily builds one shared instance whose constructor starts the member processes, waits on
 * each member's log file for the startup line, joins this JVM to the cluster and polls StatusHA
 * over JMX until no service is ENDANGERED. Tests then reach m1's agent through jmxArgs and jmx,
 * put data through fill, and use java to run a main class in a child JVM and collect its exit code
 * and output. The member Process list and the temp folder are instance state that stop and the
 * member log files depend on.
 */
package com.prilano.rci.dg.test;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The grid of one test run, started from stubs/ on 127.0.0.1: two storage members of cluster
 * tools-test (the first with a JMX agent on fixed registry and RMI ports and the Extend proxy on
 * 9200), and one storage member of cluster tools-cms with extended MBean names and its own JMX agent.
 * This JVM joins tools-test as a storage-disabled member. Everything stops when the JVM exits.
 */
public final class LocalGrid {
    public static final String CLASSPATH = System.getProperty("java.class.path");

    /**
     * One instance for the whole JVM, created under the lock of the synchronized get.
     */
    private static LocalGrid instance;

    public final File dir;
    /**
     * The ports are picked when the instance is created, before any member starts. Each port is
     * only known to be free at the moment it is picked.
     */
    public final int jmxPort = freePort();
    public final int rmiPort = freePort();
    public final int cmsJmxPort = freePort();
    /**
     * Every started member process is recorded here so stop can kill it at JVM exit.
     */
    private final List<Process> members = new ArrayList<Process>();

    public static synchronized LocalGrid get() throws Exception {
        if (instance == null) {
            instance = new LocalGrid();
        }
        return instance;
    }

    private LocalGrid() throws Exception {
        dir = Files.createTempDirectory("grid").toFile();
        // The hook is registered before any member starts, so members already launched are still
        // killed if a later start or wait throws.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        // m1 carries the JMX agent on jmxPort, with RMI fixed to rmiPort, and the proxy. It is
        // awaited before m2 and cms are launched.
        Process first = startMember("m1", jmxAgent(jmxPort), "-Dproxy.enabled=true",
                "-Dcom.sun.management.jmxremote.rmi.port=" + rmiPort);
        awaitStart(first, "m1");
        Process second = startMember("m2", List.of());
        // The cms member gets its own cluster name and a fresh cluster port, so it forms a
        // separate cluster. Its archive folder comes later on the command line than the shared one
        // set in startMember and so takes effect.
        Process cms = startMember("cms", jmxAgent(cmsJmxPort), "-Dcoherence.cluster=tools-cms",
                "-Dcoherence.clusterport=" + freePort(), "-Dcoherence.management.extendedmbeanname=true",
                "-Dcoherence.member=cms1", "-Darchive.dir=" + new File(dir, "cms-archives"));
        awaitStart(second, "m2");
        awaitStart(cms, "cms");
        // This JVM joins tools-test only after all members have started, and the wait for
        // NODE-SAFE comes after that.
        CacheFactory.ensureCluster();
        awaitNodeSafe();
    }

    private static List<String> jmxAgent(int port) {
        return List.of("-Dcoherence.management=all", "-Dcom.sun.management.jmxremote.port=" + port,
                "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false");
    }

    /**
     * Starts a storage member; the members of one cluster share its archive folder, and the JMX
     * agent reads fresh values from the other members on every call.
     */
    private Process startMember(String name, List<String> jmx, String... extra) throws IOException {
        // Each member gets 256 MB of heap, the serial collector, this JVM's classpath and then its
        // cluster settings from clientProperties. The cache-server settings added next come later
        // on the command line, so they take the place of the role and local-storage values.
        List<String> command = new ArrayList<String>(List.of("java", "-Xmx256m", "-XX:+UseSerialGC", "-cp", CLASSPATH));
        command.addAll(clientProperties());
        command.addAll(List.of("-Dcoherence.role=cache-server", "-Dcoherence.distributed.localstorage=true",
                "-Dcoherence.management.remote=true", "-Dcoherence.management.refresh.policy=refresh-expired",
                "-Dcoherence.management.refresh.expiry=1ms",
                "-Dcoherence.log.level=5", "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dcoherence.distributed.persistence.base.dir=" + new File(dir, name + "-persistence"),
                "-Darchive.dir=" + new File(dir, "archives")));
        command.addAll(jmx);
        command.addAll(Arrays.asList(extra));
        command.add("com.tangosol.net.DefaultCacheServer");
        // Standard error is merged into standard output, and both go to name.log in the grid
        // folder, which awaitStart reads.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, name + ".log")).start();
        members.add(process);
        return process;
    }

    private void awaitStart(Process member, String name) throws Exception {
        File log = new File(dir, name + ".log");
        // Polls up to 1200 times at 100 ms, about two minutes. The whole log is read as ISO-8859-1
        // each time, so every byte decodes.
        for (int i = 0; i < 1200; i++) {
            if (log.exists() && Files.readString(log.toPath(), StandardCharsets.ISO_8859_1).contains("Started DefaultCacheServer")) {
                return;
            }
            // A member that has exited cannot start, so the wait ends early with the same error.
            if (!member.isAlive()) {
                break;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("member " + name + " did not start, see " + log);
    }

    private void awaitNodeSafe() throws Exception {
        // Every Service MBean on every node is read on each pass, for up to 600 passes of 100 ms.
        // An empty query result counts as safe.
        MBeanServerConnection server = jmx();
        ObjectName services = new ObjectName("Coherence:type=Service,name=*,nodeId=*");
        for (int i = 0; i < 600; i++) {
            boolean safe = true;
            for (ObjectName name : server.queryNames(services, null)) {
                safe &= !"ENDANGERED".equals(server.getAttribute(name, "StatusHA"));
            }
            if (safe) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("services stayed ENDANGERED");
    }

    /**
     * The settings of a storage-disabled member of tools-test, as the build hands them to this JVM.
     */
    public static List<String> clientProperties() {
        List<String> properties = new ArrayList<String>();
        for (String key : List.of("coherence.wka", "coherence.localhost", "coherence.ttl", "coherence.cluster",
                "coherence.clusterport", "coherence.cacheconfig", "coherence.override", "coherence.distributed.localstorage",
                "coherence.role", "proxy.enabled", "coherence.log.level")) {
            // An unset key yields the text null as its value, for example -Dcoherence.ttl=null.
            properties.add("-D" + key + "=" + System.getProperty(key));
        }
        return properties;
    }

    public String[] jmxArgs(String... args) {
        List<String> all = new ArrayList<String>(List.of("-host", "127.0.0.1", "-jmxPort", String.valueOf(jmxPort)));
        all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    public MBeanServerConnection jmx() throws IOException {
        // Each call opens a new connector to the RMI registry on jmxPort under the name jmxrmi.
        return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"))
                .getMBeanServerConnection();
    }

    /**
     * Takes alternating keys and values. The puts go through this JVM's cluster membership.
     */
    public static NamedCache fill(String cacheName, Object... keysAndValues) {
        NamedCache cache = CacheFactory.getCache(cacheName);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cache.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return cache;
    }

    /**
     * Exit code and output of a program run in a child JVM.
     */
    public static final class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    /**
     * Runs a main class in a child JVM in the given folder, with system properties before the class.
     */
    public static Result java(File workDir, List<String> properties, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of("java", "-Xmx256m", "-cp", CLASSPATH));
        command.addAll(properties);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Output goes to a temp file rather than a pipe, so the child never blocks on a full pipe
        // while this thread waits.
        File log = File.createTempFile("run", ".log");
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(log).start();
        // Closing the child's stdin gives it end-of-input at once if it reads from it.
        process.getOutputStream().close();
        // A child still running after 180 seconds is killed and waited for, so the exitValue call
        // below does not throw.
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        String out = Files.readString(log.toPath(), StandardCharsets.UTF_8);
        System.out.print(out);
        return new Result(process.exitValue(), out);
    }

    public static Result java(String mainClass, String... args) throws Exception {
        return java(new File("."), List.of(), mainClass, args);
    }

    /**
     * Runs from the shutdown hook: this JVM leaves the cluster first, then each member process is
     * killed.
     */
    private void stop() {
        CacheFactory.shutdown();
        for (Process member : members) {
            member.destroyForcibly();
        }
    }

    /**
     * Returns a port the OS handed out and that is released at once. An IOException is rethrown
     * unchecked so field initialisers can call this.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
