package com.prilano.rci.dg.tools.backup;

import com.tangosol.net.Invocable;
import com.tangosol.net.Member;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command line program that orchestrates the exporting of the entries of one or all caches in a DistributedCache
 * service into files located in a directory that must be accessible by all members running a CacheServer.  See
 * constructor for required parameters; optional flags are as listed.  The class uses a PartitionedCacheExportInvocable
 * to have each storage member export entries.
 *
 */
public class PartitionedCacheExporter extends ExportImportOrchestrator {

    // command line parser and option handling

	private static Options cliOptions = new Options();
	static {
		cliOptions.addOption(new Option("help", "print command line usage"));
        cliOptions.addOption("c", true, "optional name of cache to export; absence means all for service");
        cliOptions.addOption("d", true, String.format("optional name of DistributedCache service; defaults to %s", DEFAULT_CACHE_SERVICE_NAME));
        cliOptions.addOption("i", true, String.format("optional name of InvocationService; defaults to %s", DEFAULT_INVOCATION_SERVICE_NAME));
        cliOptions.addOption("n", true, String.format("optional number of threads in ExecutorServices; defaults to %d", DEFAULT_NUMBER_OF_THREADS));
        cliOptions.addOption("p", true, String.format("optional path of directory for data files; defaults to %s", DEFAULT_DIRECTORY_PATH));
	}

	public static void main(String[] arguments) {

		// parse the command line arguments
		
		CommandLine commandLine = null;
		// On a parse failure the program prints usage and returns without exporting anything.
		try {
			commandLine = new BasicParser().parse(cliOptions, arguments);
		} catch (ParseException ex) {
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

        String cacheName = commandLine.getOptionValue("c", null);
        String cacheServiceName = commandLine.getOptionValue("d", DEFAULT_CACHE_SERVICE_NAME);
        String directoryPath = commandLine.getOptionValue("p", DEFAULT_DIRECTORY_PATH);
        String invocationServiceName = commandLine.getOptionValue("i", DEFAULT_INVOCATION_SERVICE_NAME);
        // A non-numeric -n value makes parseInt throw NumberFormatException out of main, bypassing
        // the usage message that ParseException gets.
        int numberOfThreads = Integer.parseInt(commandLine.getOptionValue("n", String.valueOf(DEFAULT_NUMBER_OF_THREADS)));
        PartitionedCacheExporter exporter = new PartitionedCacheExporter(cacheName, cacheServiceName, directoryPath,
                invocationServiceName, numberOfThreads);
        exporter.export();
	}

	/**
	 * Method prints out the usage of the program.
	 */
	private static void printCommandLineUsage() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(PartitionedCacheExporter.class.getSimpleName(), cliOptions);
	}
	
	// constructor
	
    /**
     * Constructs a new PartitionedCacheExporter.
     *
     * @param cacheName                     the name of the cache to export; if null then all caches are exported
     * @param cacheServiceName              the name of the DistributedCache service
     * @param directoryPath                 the path of the directory for data exports
     * @param invocationServiceName         the name of the InvocationService
     * @param numberOfThreads               the number of threads in export thread pool
     */
    public PartitionedCacheExporter(String cacheName, String cacheServiceName, String directoryPath,
                                    String invocationServiceName, int numberOfThreads) {
		super(cacheName, cacheServiceName, directoryPath, invocationServiceName, numberOfThreads);
	}

    public void export() {
        super.orchestrate();
    }

    /**
     * Return map containing a PartitionedCacheExportInvocable for each storage-enabled cache server.
     *
     * @return  map containing partitioned cache export tasks by member
     * @see     com.tangosol.net.Invocable
     */
    @Override
    protected Map<Member, Invocable> createTasks() {

        // for each storage-enabled cache server instantiate a PartitionedCacheExportInvocable and
        // return the Map of PartitionedCacheExportInvocable instances by Member

        Set<Member> storageMembers = getStorageMembers();
        // Sizing the map to the member count avoids a rehash while filling it; an empty member set
        // yields an empty map and therefore no tasks.
        Map<Member, Invocable> exportTasksByMember = new HashMap<Member, Invocable>(storageMembers.size());
        for (Member member : storageMembers) {

            // instantiate the export Invocable and associate with the member

            PartitionedCacheExportInvocable task = new PartitionedCacheExportInvocable(
                    getCacheName(),
                    getCacheServiceName(),
                    getDirectoryPath(),
                    getNumberOfThreads());
            exportTasksByMember.put(member, task);
        }

        return exportTasksByMember;
    }
}
