package com.prilano.rci.dg.tools.backup;

import com.tangosol.io.Serializer;
import com.tangosol.io.WrapperBufferInput;
import com.tangosol.io.pof.PofBufferReader;
import com.tangosol.io.pof.PofContext;
import com.tangosol.io.pof.PofInputStream;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.AbstractInvocable;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.GuardSupport;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.NullImplementation;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Agent that executes on grid members to import a named cache from one or more files located in a common directory
 * that must be accessible from all members. The name of the file during the import is used to infer the name of the
 * cache into which the entries will be extracted.
 *
 */
public class PartitionedCacheImportInvocable extends AbstractInvocable implements PortableObject, Serializable {

    // static field

    public static int DEFAULT_PUTALL_BATCH_SIZE = 1000;

    // immutable fields

    public static final long serialVersionUID = 20150112L;

    // mutable state

    private String cacheServiceName;
    private Set<String> filePaths = new HashSet<String>();
    private int numberOfThreads;
    private int putAllBatchSize = DEFAULT_PUTALL_BATCH_SIZE;

    /**
     * Constructs a new PartitionedCacheImportInvocable, that must be initialized by a call to readExternal or else
     * null pointer exceptions will occur.
     */
    public PartitionedCacheImportInvocable() {}

    /**
     * Constructs a new PartitionedCacheImportInvocable.
     *
     * @param cacheServiceName  the name of the DistributedCache service
     * @param numberOfThreads   the number of threads in ExecutorService to be executed on local member
     * @param putAllBatchSize   the batch size for putAll calls
     */
    public PartitionedCacheImportInvocable(String cacheServiceName, int numberOfThreads, int putAllBatchSize) {
        this.cacheServiceName = cacheServiceName;
        this.numberOfThreads = numberOfThreads;
        this.putAllBatchSize = putAllBatchSize;
    }

    public void addFilePath(String filePath) {
        this.filePaths.add(filePath);
    }

    /**
     * @see AbstractInvocable#run()
     */
    public void run() {

        // retrieve the cache service and the id of the local member

        DistributedCacheService cacheService = (DistributedCacheService)CacheFactory.getService(cacheServiceName);
        int localMemberId = cacheService.getCluster().getLocalMember().getId();

        // create a Callable for each cache file to import and submit to the ExecutorService

        ExecutorService executorService = Executors.newFixedThreadPool(numberOfThreads);
        Map<String, Future<ExportImportCallableResult>> futures =
                new HashMap<String, Future<ExportImportCallableResult>>();
        Map<String, ExportImportCallableResult> results =
                new HashMap<String, ExportImportCallableResult>();
        // cacheName is reassigned on each pass; each Callable captures the value current at its
        // submission, so the later reassignment does not affect earlier files.
        String cacheName = null;
        for (String filePath : filePaths) {

            // instantiate the File and determine the cacheName (the filename is cacheName_memberId.ser)

            File file = new File(filePath);
            // The cache name is the filename text before the last underscore, so
            // "customer_orders_3.ser" maps to cache "customer_orders".
            cacheName = file.getName().substring(0, file.getName().lastIndexOf('_'));

            // instantiate the Callable and submit it to the ExecutorService

            Callable<ExportImportCallableResult> callable = newCacheImportCallable(file, cacheName, cacheService,
                    localMemberId);
            Future<ExportImportCallableResult> future = executorService.submit(callable);
            futures.put(filePath, future);
        }

        // No more tasks will be submitted; the pool's threads end once the submitted imports finish
        executorService.shutdown();

        // for each Future invoke get() to await results

        for (Map.Entry<String, Future<ExportImportCallableResult>> entry : futures.entrySet()) {
            String filePath = entry.getKey();
            Future<ExportImportCallableResult> future = entry.getValue();

            try {
                results.put(filePath, future.get());
                // A heartbeat after each completed file keeps the service guardian from treating a
                // long multi-file import as a stuck thread.
                GuardSupport.heartbeat();
            }
            catch (ExecutionException ex) {
                // The cache name is re-derived from the path with the same underscore rule because
                // the loop variable cacheName holds only the last file's name.
                String fileName = new File(filePath).getName();
                String failedCacheName = fileName.substring(0, fileName.lastIndexOf('_'));
                results.put(filePath,
                        ExportImportCallableResult.failedImport(failedCacheName, localMemberId, filePath, ex));
                CacheFactory.log(ex);
            }
            catch (InterruptedException ex) {
                CacheFactory.log(ex);
                throw new RuntimeException(ex);
            }
        }

        // set the results for return to caller

        setResult(results);
    }

    /**
     * Return Callable to import the entries from file into the cache named cacheName.
     *
     * @param file              the file to import
     * @param cacheName         the name of the cache to import into
     * @param cacheService      the CacheService from which the serializer will be identified
     * @param localMemberId     the id of the local member on which the call will execute
     * @return  a Callable defined as an anonymous inner class that imports entries from the file into
     * the cacheName cache using putAll calls of putAllBatchSize entries
     */
    private Callable<ExportImportCallableResult> newCacheImportCallable(final File file, final String cacheName,
                                                                        final DistributedCacheService cacheService,
                                                                        final int localMemberId) {

        return new Callable<ExportImportCallableResult>() {

            public ExportImportCallableResult call() throws IOException {

                CacheFactory.log(String.format("Importing file: %s", file.getAbsolutePath()));

                // new the DataInput from a BufferedInputStream and the DataInputStream, importing
                // using the ExternalizableHelper; if the serializer is a PofContext then
                // wrap the DataInputStream in PofBufferReader

                Map.Entry<DataInput, BufferedInputStream> inputs = null;
                int numberOfEntries = 0;
                long executionTime = 0;
                try {
                    // The key is the DataInput to read from and the value is the underlying
                    // buffered stream kept for closing.
                    inputs = newInputs(file, cacheService); // entry.key ==> dataInput, entry.value ==> bufferedInputStream
                    DataInput dataInput = inputs.getKey();

                    // obtain the NamedCache to import into

                    NamedCache cache = CacheFactory.getCache(cacheName, NullImplementation.getClassLoader());

                    // import the cache into the NamedCache

                    long startTime = System.currentTimeMillis();
                    // Entries are pushed with putAll in groups of putAllBatchSize; with the
                    // default of 1000, a file of 2500 entries takes three putAll calls.
                    numberOfEntries = ExternalizableHelper.readMap(dataInput,
                            cache,
                            putAllBatchSize,
                            NullImplementation.getClassLoader());
                    executionTime = System.currentTimeMillis() - startTime;
                    CacheFactory.log(String.format("Imported %d entries into %s cache in %dms",
                            numberOfEntries,
                            cache.getCacheName(),
                            executionTime));
                }
                catch (IOException ex) {
                    // Rethrown so that run() records a failed import for this file.
                    CacheFactory.log(ex);
                    throw ex;
                }
                finally {
                    if (inputs != null) {
                        closeInputs(inputs.getKey(), inputs.getValue());
                    }
                    // The heartbeat runs whether the read succeeded or failed, so the guardian
                    // sees progress after every file.
                    GuardSupport.heartbeat();
                }

                return ExportImportCallableResult.successfulImport(cacheName,
                        localMemberId,
                        file.getAbsolutePath(),
                        numberOfEntries,
                        executionTime);
            }
        };
    }

    /**
     * Return the DataInput for reading and BufferedInputStream for closing from the file.
     *
     * @param file             the file for import
     * @param cacheService      the CacheService from which the serializer will be identified
     * @return                  dataInput extracted from file BufferedInputStream and DataInputStream streams
     * @throws                  IOException if File or DataInput instance cannot be instantiated
     */
    private Map.Entry<DataInput, BufferedInputStream> newInputs(File file,
                                                                CacheService cacheService) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        DataInput dataInput = new DataInputStream(bufferedInputStream);

        // if the serializer is POF then wrap in a PofInputStream, otherwise just return the DataInputStream

        Serializer serializer = cacheService.getSerializer();
        // With a POF serializer the stream is wrapped in a POF reader over the cache service's
        // PofContext, so the file must be read with the same serializer configuration as the one
        // that wrote it.
        if (serializer instanceof PofContext) {
            dataInput = new PofInputStream(
                    new PofBufferReader(new WrapperBufferInput(dataInput), (PofContext)serializer));
        }

        return new AbstractMap.SimpleEntry<DataInput, BufferedInputStream>(dataInput, bufferedInputStream);
    }

    /**
     * Helper method to close the dataInput and bufferedInputStream.
     */
    private void closeInputs(DataInput dataInput, BufferedInputStream bufferedInputStream) {
        try {
            // The POF wrapper is itself an InputStream, so it is closed first and the buffered
            // stream second; a plain DataInputStream is also closed by this branch.
            if (dataInput != null &&
                    dataInput instanceof InputStream) {
                ((InputStream)dataInput).close();
            }

            if (bufferedInputStream !=  null) bufferedInputStream.close();
        }
        catch (IOException ex) {
            CacheFactory.log(ex);
        }
    }

    /**
     * @see  PortableObject#readExternal(com.tangosol.io.pof.PofReader)
     */
    @SuppressWarnings("unchecked")
    public void readExternal(PofReader pofReader) throws IOException {
        cacheServiceName = pofReader.readString(0);
        // POF indexes 0 to 3 must match writeExternal exactly; the cast relies on readCollection
        // filling and returning the supplied HashSet.
        filePaths = (HashSet<String>)pofReader.readCollection(1, new HashSet<String>());
        numberOfThreads = pofReader.readInt(2);
        putAllBatchSize = pofReader.readInt(3);
    }

    /**
     * @see  PortableObject#writeExternal(com.tangosol.io.pof.PofWriter)
     */
    public void writeExternal(PofWriter pofWriter) throws IOException {
        // The field order and indexes here must mirror readExternal for the task to rebuild
        // correctly on the receiving member.
        pofWriter.writeString(0, cacheServiceName);
        pofWriter.writeCollection(1, filePaths);
        pofWriter.writeInt(2, numberOfThreads);
        pofWriter.writeInt(3, putAllBatchSize);
    }
}
