package com.prilano.rci.dg.tools.backup;

import com.tangosol.io.Serializer;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.io.pof.PofBufferWriter;
import com.tangosol.io.pof.PofContext;
import com.tangosol.io.pof.PofOutputStream;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.AbstractInvocable;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.GuardSupport;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.PartitionedFilter;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An export more suitable for partitioned cache.  It creates one callable to export the data for each cache, each
 * Member writing out the entries of the partitions it owns.
 */
public class PartitionedCacheExportInvocable extends AbstractInvocable implements PortableObject, Serializable {
    /**
     * Non-final, so changing it alters file names that any reader of these files expects.
     */
    public static String DATA_FILE_EXTENSION = "ser";
    public static final long serialVersionUID = 20150112L;

    private String cacheName;
    private String cacheServiceName;
    private String directoryPath;
    private int numberOfThreads;

    public PartitionedCacheExportInvocable() {
        // Explicit implementation of PortableObject requires a zero-argument constructor
    }

    /**
     * Constructor to be used on the client side for execution on desired Members.
     *
     * @param cacheName the cache for which to export data
     * @param cacheServiceName the name of the cache service from which to export data
     * @param directoryPath the directory within which to store exported data
     * @param numberOfThreads the number of threads that will be involved
     */
    public PartitionedCacheExportInvocable(String cacheName, String cacheServiceName, String directoryPath, int numberOfThreads) {
        this.cacheName = cacheName;
        this.cacheServiceName = cacheServiceName;
        this.directoryPath = directoryPath;
        this.numberOfThreads = numberOfThreads;
    }

    @Override
    public void run() {
        // Get a reference to our cache service from our service name
        DistributedCacheService cacheService = (DistributedCacheService) CacheFactory.getService(cacheServiceName);

        // Get all of the owned partitions on our cache service for this Member
        Member localMember = cacheService.getCluster().getLocalMember();
        int localMemberId = localMember.getId();
        // Partitions are captured once before any export starts, so partitions that move
        // afterwards are not picked up by this run.
        PartitionSet localPartitions = cacheService.getOwnedPartitions(localMember);

        // We can now create our filter to limit the fetching of data.  Since this Invocable will execute on any
        // given member, we must make this filter we create a partition-aware filter.
        PartitionedFilter partitionedFilter = new PartitionedFilter(AlwaysFilter.INSTANCE, localPartitions);

        // The number of threads requested at construction defines the size of our execution pool
        ExecutorService executorService = Executors.newFixedThreadPool(numberOfThreads);

        // Callable executions will run in our thread pool and report futures, so we'll have simple maps
        // holding these futures and their output files, keyed by cache name
        HashMap<String, Future<ExportImportCallableResult>> futures = new HashMap<String, Future<ExportImportCallableResult>>();
        HashMap<String, File> files = new HashMap<String, File>();
        HashMap<String, ExportImportCallableResult> results = new HashMap<String, ExportImportCallableResult>();
        // Reused across iterations; each cache's own file is kept in files for building failure
        // results.
        File file = null;

        // Get the names of caches to operate on (possibly just the one requested by the cacheName field)
        Enumeration<String> cacheNames = getCacheNames(cacheService);

        // While we have caches to operate on...
        while (cacheNames.hasMoreElements()) {
            // Stash the cache name
            String cacheName = cacheNames.nextElement();

            // Create a `File` object with a path according to the configured directory path, the cache name, the
            // member id and the data file extension.
            String fileName = String.format("%s_%s.%s", cacheName, localMemberId, DATA_FILE_EXTENSION);
            file = new File(directoryPath, fileName);
            files.put(cacheName, file);

            Callable<ExportImportCallableResult> callable = newCacheExportCallable(cacheName, localMemberId, file, cacheService, partitionedFilter);
            Future<ExportImportCallableResult> future = executorService.submit(callable);
            futures.put(cacheName, future);
        }

        // No more tasks will be submitted; the pool's threads end once the submitted exports finish
        executorService.shutdown();

        // Now we wait for our futures to complete, which indicates that the callable has completed an export of the
        // data for that given cache
        for (Map.Entry<String, Future<ExportImportCallableResult>> entry : futures.entrySet()) {
            String cacheName = entry.getKey();
            Future<ExportImportCallableResult> future = entry.getValue();

            try {
                // Blocks until that cache's export ends; waits follow HashMap order, not
                // completion order.
                results.put(cacheName, future.get());

                // Let the service guardian know we're still making progress
                GuardSupport.heartbeat();
            }
            // If a single export failed, we don't want it to cause the entire Invocable to fail.
            // Hopefully we got a lot of the data out.
            catch (ExecutionException ex) {
                results.put(cacheName,
                        ExportImportCallableResult.failedExport(
                                cacheName,
                                localMemberId,
                                files.get(cacheName).getAbsolutePath(),
                                ex));

                CacheFactory.log(ex);
            }
            // This one means something has gone horribly awry
            catch (InterruptedException ex) {
                CacheFactory.log(ex);
                throw new RuntimeException(ex);
            }
        }

        // The result is a HashMap keyed by cache name, which the orchestrator's observer casts
        // back to that type.
        setResult(results);
    }

    /**
     * Get either a vector representation of the cache name provided at construction, or return all cache names
     * held by the given DistributedCacheService.  The cacheName field should be null or empty if we're not trying to
     * export specific caches.
     *
     * @param cacheService the cache service whose cache names are used when no cache name was given
     * @return the names of the caches to export
     */
    private Enumeration<String> getCacheNames(DistributedCacheService cacheService) {
        // A null or empty cacheName means every cache known to the service is exported.
        return (cacheName == null || cacheName.isEmpty())
                ? cacheService.getCacheNames()
                : new Vector<String>(Collections.singletonList(cacheName)).elements();
    }

    private Callable<ExportImportCallableResult> newCacheExportCallable(final String cacheName,
                                                                        final int localMemberId,
                                                                        final File file,
                                                                        final DistributedCacheService cacheService,
                                                                        final PartitionedFilter partitionedFilter)
    {
        return new Callable<ExportImportCallableResult>() {
            @Override
            public ExportImportCallableResult call() throws IOException {
                // Get a reference to the cache that needs to be exported
                NamedCache cache = cacheService.ensureCache(cacheName, NullImplementation.getClassLoader());
                CacheFactory.log(String.format("Exporting cache %s to %s", cacheName, file.getAbsolutePath()));

                // Get our partitioned entry set (this should be full copies of all the entries for which we are primary)
                Set<Map.Entry> localEntries = cache.entrySet(partitionedFilter);
                // Entries are copied into a local map so the whole set is written in a single
                // writeMap call.
                Map localMap = new HashMap(localEntries.size());

                for (Map.Entry entry : localEntries) {
                    localMap.put(entry.getKey(), entry.getValue());
                }

                // Stream to the file
                Map.Entry<DataOutput, BufferedOutputStream> outputs = null;
                long executionTime = 0L;

                try {
                    outputs = newOutputs(file, cacheService);

                    DataOutput dataOutput = outputs.getKey();

                    // Stash the start time
                    long startTime = System.currentTimeMillis();

                    // Write the map
                    ExternalizableHelper.writeMap(dataOutput, localMap);

                    // And then calculate and log the differential
                    executionTime = System.currentTimeMillis() - startTime;
                    CacheFactory.log(String.format("Exported %d entries to %s in %dms",
                            localEntries.size(),
                            file.getAbsolutePath(),
                            executionTime));
                } finally {
                    // Close down our output streams, if they were opened
                    if (outputs != null) {
                        // Closing flushes the buffered data; a failure to close fails this export.
                        closeOutputs(outputs.getKey(), outputs.getValue());
                    }
                }

                // Now that we've successfully exported this Member's entries for this cache, we create a new
                // ExportImportCallableResult for the caller to map to this cache name.
                return ExportImportCallableResult.successfulExport(
                        cacheName,
                        localMemberId,
                        file.getAbsolutePath(),
                        localEntries.size(),
                        executionTime);
            }
        };
    }

    /**
     * Set up the appropriate output for the provided File: a DataOutputStream over a BufferedOutputStream, wrapped in
     * a PofOutputStream if the service's serializer is a PofContext.  The BufferedOutputStream is returned as well so
     * that it can be closed when we are done with it.
     *
     * @param file the file to write
     * @param cacheService the cache service whose serializer decides the output format
     * @return an entry with the DataOutput for the given File as its key, and its BufferedOutputStream as its value
     * so that it may be closed
     * @throws IOException if the file cannot be opened
     */
    private Map.Entry<DataOutput, BufferedOutputStream> newOutputs(File file, CacheService cacheService) throws IOException {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        DataOutput dataOutput = new DataOutputStream(bufferedOutputStream);
        Serializer serializer = cacheService.getSerializer();

        // If our serializer is POF, then wrap our DataOutput with a PofOutputStream.
        if (serializer instanceof PofContext) {
            // We wrap the receiving DataOutput with a WrapperBufferOutput so that it can be used by
            // a PofBufferWriter.
            dataOutput = new PofOutputStream(
                    new PofBufferWriter(
                            new WrapperBufferOutput(dataOutput),
                            (PofContext) serializer));
        }

        // We can put key/value pairs into a SimpleEntry and return that
        return new AbstractMap.SimpleEntry<DataOutput, BufferedOutputStream>(dataOutput, bufferedOutputStream);
    }

    /**
     * Attempt to close the DataOutput (if it is an OutputStream) and the underlying BufferedOutputStream.  Log any
     * failure and pass it on, as the file may then be incomplete.
     *
     * @param dataOutput the DataOutput written to
     * @param bufferedOutputStream the stream underlying the DataOutput
     * @throws IOException if flushing or closing fails
     */
    private void closeOutputs(DataOutput dataOutput, BufferedOutputStream bufferedOutputStream) throws IOException {
        try {
            // A POF-wrapped output is closed first so its buffered data reaches the underlying
            // stream before that stream closes.
            if (dataOutput != null && dataOutput instanceof OutputStream) {
                ((OutputStream) dataOutput).close();
            }

            if (bufferedOutputStream != null) {
                // Closing an already closed stream is harmless, so closing both layers is fine.
                bufferedOutputStream.close();
            }
        } catch (IOException ex) {
            CacheFactory.log(ex);
            throw ex;
        }
    }

    @Override
    public void readExternal(PofReader pofReader) throws IOException {
        // Indexes 0 to 3 must match writeExternal exactly.
        this.cacheName = pofReader.readString(0);
        this.cacheServiceName = pofReader.readString(1);
        this.directoryPath = pofReader.readString(2);
        this.numberOfThreads = pofReader.readInt(3);
    }

    @Override
    public void writeExternal(PofWriter pofWriter) throws IOException {
        pofWriter.writeString(0, this.cacheName);
        pofWriter.writeString(1, this.cacheServiceName);
        pofWriter.writeString(2, this.directoryPath);
        pofWriter.writeInt(3, this.numberOfThreads);
    }
}
