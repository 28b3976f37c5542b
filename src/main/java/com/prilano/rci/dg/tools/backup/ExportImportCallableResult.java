package com.prilano.rci.dg.tools.backup;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * An object representing the result of the execution of an import/export Callable.
 *
 * One such object is produced per cache, per Member, per import/export operation.
 */
public class ExportImportCallableResult implements PortableObject, Serializable {
    /**
     * The operation codes are non-final, so reassigning one would change how wasExport and
     * wasImport read results already built or deserialized.
     */
    public static char OPERATION_TYPE_EXPORT = 'E';
    public static char OPERATION_TYPE_IMPORT = 'I';
    public static final long serialVersionUID = 20150112L;

    private String cacheName;
    private String exceptionClassName;
    private String exceptionMessage;
    private long executionTime;
    private String filePath;
    private int memberId;
    private int numberOfEntries;
    private char operation;

    /**
     * Failure results leave numberOfEntries and executionTime at zero, so counting them adds
     * nothing to per-cache totals.
     */
    public static ExportImportCallableResult failedExport(String cacheName, int memberId, String filePath, ExecutionException ex) {
        return new ExportImportCallableResult(cacheName, memberId, filePath, OPERATION_TYPE_EXPORT, ex);
    }

    public static ExportImportCallableResult failedImport(String cacheName, int memberId, String filePath, ExecutionException ex) {
        return new ExportImportCallableResult(cacheName, memberId, filePath, OPERATION_TYPE_IMPORT, ex);
    }

    public static ExportImportCallableResult successfulExport(String cacheName, int memberId, String filePath, int numberOfEntries, long executionTime) {
        return new ExportImportCallableResult(cacheName, memberId, filePath, OPERATION_TYPE_EXPORT, numberOfEntries, executionTime);
    }

    public static ExportImportCallableResult successfulImport(String cacheName, int memberId, String filePath, int numberOfEntries, long executionTime) {
        return new ExportImportCallableResult(cacheName, memberId, filePath, OPERATION_TYPE_IMPORT, numberOfEntries, executionTime);
    }

    public ExportImportCallableResult() {
        // Explicit implementation of PortableObject requires a zero-argument constructor
    }

    /**
     * Constructor for a failed export/import
     *
     * @param cacheName the name of the internal cache
     * @param memberId the member id on which we're working
     * @param filePath the general path associated with this cache
     * @param operation whether this was an export or import operation
     * @param ex the ExecutionException that indicated failure
     */
    public ExportImportCallableResult(String cacheName, int memberId, String filePath, char operation, ExecutionException ex) {
        this.cacheName = cacheName;
        // Only the cause is kept, not the ExecutionException wrapper; a null cause would throw a
        // NullPointerException here rather than build a failed result.
        this.exceptionClassName = ex.getCause().getClass().getName();
        this.exceptionMessage = ex.getCause().getMessage();
        this.filePath = filePath;
        this.memberId = memberId;
        this.operation = operation;
    }

    /**
     * Constructor for a successful export/import
     *
     * @param cacheName the name of the internal cache
     * @param memberId the member id on which we're working
     * @param filePath the general path associated with this cache
     * @param operation whether this was an export or import operation
     * @param numberOfEntries the number of entries exported by this member for the associated cache
     * @param executionTime the number of milliseconds spent exporting
     */
    public ExportImportCallableResult(String cacheName, int memberId, String filePath, char operation, int numberOfEntries, long executionTime) {
        this.cacheName = cacheName;
        this.executionTime = executionTime;
        this.filePath = filePath;
        this.memberId = memberId;
        this.numberOfEntries = numberOfEntries;
        this.operation = operation;
    }

    public String getCacheName() {
        return cacheName;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMemberId() {
        return memberId;
    }

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    public boolean wasExport() {
        return operation == OPERATION_TYPE_EXPORT;
    }

    public boolean wasImport() {
        return operation == OPERATION_TYPE_IMPORT;
    }

    /**
     * Success is judged only by whether an exception class name was recorded, so a failure always
     * needs a non-null cause class name to be seen as one.
     */
    public boolean wasSuccess() {
        return exceptionClassName == null;
    }

    /**
     * Add this object's number of entries to the given map, which represents the entry count per cache, and then return
     * this object's number of entries.
     *
     * @param entriesByCache the map holding a count of the entries imported per cache
     * @return the number of entries processed for the given cache
     */
    public int countEntries(Map<String, Integer> entriesByCache) {
        // Accumulates into the caller's map, e.g. an existing 10 for "orders" plus 5 here stores
        // 15 and returns 5.
        Integer entriesForCache = entriesByCache.get(cacheName);

        Integer newValue = (entriesForCache == null)
                ? numberOfEntries
                : numberOfEntries + entriesForCache;

        entriesByCache.put(cacheName, newValue);
        return numberOfEntries;
    }

    public void logFailures(String cacheOrFileName) {
        if (wasSuccess()) {
            return;
        }

        CacheFactory.log(String.format("When executing on %s, an Exception of class %s was thrown with message %s",
                cacheOrFileName,
                exceptionClassName,
                exceptionMessage));
    }

    /**
     * Indexes 0 to 7 must stay identical in readExternal and writeExternal; reordering or
     * renumbering breaks results exchanged between members that run different builds.
     */
    @Override
    public void readExternal(PofReader pofReader) throws IOException {
        // The exception fields are read back as null on success, which is what keeps wasSuccess
        // true after deserialization.
        this.cacheName = pofReader.readString(0);
        this.exceptionClassName = pofReader.readString(1);
        this.exceptionMessage = pofReader.readString(2);
        this.executionTime = pofReader.readLong(3);
        this.filePath = pofReader.readString(4);
        this.memberId = pofReader.readInt(5);
        this.numberOfEntries = pofReader.readInt(6);
        this.operation = pofReader.readChar(7);
    }

    /**
     * Only the POF form is written here; the Serializable path uses the same fields through
     * default Java serialization.
     */
    @Override
    public void writeExternal(PofWriter pofWriter) throws IOException {
        pofWriter.writeString(0, this.cacheName);
        pofWriter.writeString(1, this.exceptionClassName);
        pofWriter.writeString(2, this.exceptionMessage);
        pofWriter.writeLong(3, this.executionTime);
        pofWriter.writeString(4, this.filePath);
        pofWriter.writeInt(5, this.memberId);
        pofWriter.writeInt(6, this.numberOfEntries);
        pofWriter.writeChar(7, this.operation);
    }
}
