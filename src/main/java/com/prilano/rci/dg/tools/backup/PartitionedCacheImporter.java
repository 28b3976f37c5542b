package com.prilano.rci.dg.tools.backup;

import com.tangosol.net.Invocable;
import com.tangosol.net.Member;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command line program that orchestrates the importing of one or all named cache's entries from files (created using
 * {@link PartitionedCacheExporter}) located in a directory that must be accessible by all members running a CacheServer.
 * See constructor for required parameters; optional flags are as listed. The class uses a PartitionedCacheImportInvocable
 * to have specified members import the entries.
 *
 */
public class PartitionedCacheImporter extends ExportImportOrchestrator {

    // command line parser and option handling

    private static Options cliOptions = new Options();
    static {
        cliOptions.addOption(new Option("help", "print command line usage"));
        cliOptions.addOption("b", true, String.format("optional batch size for putAll calls; defaults to %d",
                PartitionedCacheImportInvocable.DEFAULT_PUTALL_BATCH_SIZE));
        cliOptions.addOption("c", true, "optional name of cache to import; absence means all data files in directory");
        cliOptions.addOption("d", true, String.format("optional name of DistributedCache service; defaults to %s", DEFAULT_CACHE_SERVICE_NAME));
        cliOptions.addOption("i", true, String.format("optional name of InvocationService; defaults to %s", DEFAULT_INVOCATION_SERVICE_NAME));
        cliOptions.addOption("n", true, String.format("optional number of threads in ExecutorServices; defaults to %d", DEFAULT_NUMBER_OF_THREADS));
        cliOptions.addOption("p", true, String.format("optional path of directory for data files; defaults to %s", DEFAULT_DIRECTORY_PATH));
    }

    // mutable state

    private int putAllBatchSize;

    public static void main(String[] arguments) {

        // parse the command line arguments

        CommandLine commandLine = null;
        try {
            commandLine = new BasicParser().parse(cliOptions, arguments);
        }
        catch (ParseException ex) {
            System.err.println(String.format("Command line parsing failed with message %s", ex.getMessage()));
            printCommandLineUsage();
            return;
        }

        // if help then print usage and return

        if (commandLine.hasOption("help")) {
            printCommandLineUsage();
            return;
        }

        // extract optional arguments

        int putAllBatchSize =  Integer.parseInt(commandLine.getOptionValue("b",
                String.valueOf(PartitionedCacheImportInvocable.DEFAULT_PUTALL_BATCH_SIZE)));
        String cacheName = commandLine.getOptionValue("c", null);
        String cacheServiceName = commandLine.getOptionValue("d", DEFAULT_CACHE_SERVICE_NAME);
        String directoryPath = commandLine.getOptionValue("p", DEFAULT_DIRECTORY_PATH);
        String invocationServiceName = commandLine.getOptionValue("i", DEFAULT_INVOCATION_SERVICE_NAME);
        int numberOfThreads = Integer.parseInt(commandLine.getOptionValue("n", String.valueOf(DEFAULT_NUMBER_OF_THREADS)));
        PartitionedCacheImporter importer = new PartitionedCacheImporter(cacheName, cacheServiceName, directoryPath,
                invocationServiceName, numberOfThreads, putAllBatchSize);
        importer.Import();
    }

    /**
     * Method prints out the usage of the program.
     */
    private static void printCommandLineUsage() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(PartitionedCacheImporter.class.getSimpleName(), cliOptions);
    }

    // constructor

    /**
     * Constructs a new PartitionedCacheImporter.
     *
     * @param cacheName                     the name of the cache to import; if null then all data files in directory are imported
     * @param cacheServiceName              the name of the DistributedCache service
     * @param directoryPath                 the path of the directory for data imports
     * @param invocationServiceName         the name of the InvocationService
     * @param numberOfThreads               the number of threads in import thread pool
     * @param putAllBatchSize               the batch size for putAll calls
     */
    public PartitionedCacheImporter(String cacheName, String cacheServiceName, String directoryPath,
                                    String invocationServiceName, int numberOfThreads, int putAllBatchSize) {
        super(cacheName, cacheServiceName, directoryPath, invocationServiceName, numberOfThreads);
        this.putAllBatchSize = putAllBatchSize;
    }

    public void Import() {
        super.orchestrate();
    }

    /**
     * Create the Map of PartitionedCacheImportInvocable instances, each populated with files from directory.
     *
     * @return a Map of PartitionedCacheImportInvocable instances by Member
     */
    @Override
    public Map<Member, Invocable> createTasks() {
        Map<Member, Invocable> importTasksByMember = new HashMap<Member, Invocable>();

        // round-robin assign the data files to a PartitionedCacheImportInvocable per storage member

        Set<Member> storageMembers = getStorageMembers();
        // The Iterator walks storage members in set order, and files are dealt out one per
        // member in turn: with 5 files and 2 members the members receive 3 and 2 files.
        Iterator<Member> memberIterator = storageMembers.iterator();
        File[] files = new File(getDirectoryPath()).listFiles(newCacheNameFileFilter());
        // listFiles returns null when the path is not a readable directory; an empty map then
        // means no tasks run.
        if (files == null) {
            return importTasksByMember;
        }

        PartitionedCacheImportInvocable importTask;
        for (File file : files) {

            // check if memberIterator has exhausted and needs to be recreated

            if (!memberIterator.hasNext()) {
                memberIterator = storageMembers.iterator();
            }
            // If there are no storage members, next() throws NoSuchElementException on the first
            // file.
            Member storageMember = memberIterator.next();

            // check if an existing Invocable can be populated with this file; otherwise, instantiate

            importTask = (PartitionedCacheImportInvocable)importTasksByMember.get(storageMember);
            // One task per member accumulates all of that member's files, so members without a
            // file get no task at all.
            if (importTask == null) {
                importTask = new PartitionedCacheImportInvocable(
                        getCacheServiceName(),
                        getNumberOfThreads(),
                        putAllBatchSize);
                importTasksByMember.put(storageMember, importTask);
            }

            // add file to Invocable

            importTask.addFilePath(file.getAbsolutePath());
        }
        return importTasksByMember;
    }

    /**
     * Return a FileFilter for names of export data files for the cacheName cache.
     *
     * @return the file filter accepting names for cacheName
     */
    private FileFilter newCacheNameFileFilter() {
        return new FileFilter() {
            public boolean accept(File file) {
                String fileName = file.getName();
                // When -c is given, the trailing underscore in the prefix stops cache "order" from
                // matching "orders_…" files.
                if (getCacheName() != null) {
                    return fileName.startsWith(getCacheName() + "_") &&
                            fileName.endsWith(PartitionedCacheExportInvocable.DATA_FILE_EXTENSION);
                }
                return fileName.endsWith(PartitionedCacheExportInvocable.DATA_FILE_EXTENSION);
            }
        };
    }
}
