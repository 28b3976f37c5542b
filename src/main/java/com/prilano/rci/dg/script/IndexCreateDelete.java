/*
 * Creates or removes a Coherence index on a named cache from the command line. run parses the
 * options, and setApplicationProperties stores the cache name, value class and POF path in fields.
 * addIndex or removeIndex then build the same conditional POF extractor from those fields and
 * apply it to the cache. The process always ends through System.exit: status 0 after an action or
 * when none is given, 1 for bad options and 2 for an unknown class.
 */
package com.prilano.rci.dg.script;

import com.tangosol.io.pof.reflect.SimplePofPath;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.extractor.ConditionalExtractor;
import com.tangosol.util.extractor.PofExtractor;
import com.tangosol.util.filter.AlwaysFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class IndexCreateDelete {
	private static final String CREATE = "c";
	private static final String DELETE = "d";
	private static final String CACHE = "cache";
	private static final String INDEX_TYPE = "type";
	private static final String INDEXES = "indexes";
	
	private String cacheName;
	private Class indexType;
	private int[] indexes;
	
		
	public static void main(String[] args) {
		IndexCreateDelete script = new IndexCreateDelete();
		script.run(args);
	}

	private void run(String[] args) {
		Options options = addOptions();
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			setApplicationProperties(cmdLine);
			// -c is checked first, so giving both -c and -d only creates; giving neither still
			// exits with 0 and changes nothing.
			if (cmdLine.hasOption(CREATE)) {
				addIndex(CacheFactory.getCache(cacheName), indexType, indexes);
				System.exit(0);
			} else if (cmdLine.hasOption(DELETE)) {
				removeIndex(CacheFactory.getCache(cacheName), indexType, indexes);
				System.exit(0);
			}
			System.exit(0);
		} catch (ParseException exp) {
			System.err.println(exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java " + IndexCreateDelete.class.getCanonicalName(), options);
			System.exit(1);
		} catch (ClassNotFoundException exp) {
			System.err.println(exp.getMessage());
			System.exit(2);
		}
	}

	private void setApplicationProperties(CommandLine cmdLine) throws ParseException, ClassNotFoundException {
		if (cmdLine.hasOption(CACHE)) {
			cacheName = cmdLine.getOptionValue(CACHE);
			if (cmdLine.hasOption(INDEX_TYPE)) {
				// Class.forName needs the value class on the classpath; otherwise the
				// ClassNotFoundException makes run exit with status 2.
				indexType = Class.forName(cmdLine.getOptionValue(INDEX_TYPE));
				if (cmdLine.hasOption(INDEXES)) {
					indexes = parseIndexes(cmdLine.getOptionValue(INDEXES));
					System.out.println(this);
				} else {
					throw new ParseException("Missing option: " + INDEXES);
				}				
			} else {
				throw new ParseException("Missing option: " + INDEX_TYPE);
			}
		} else {
			throw new ParseException("Missing option: " + CACHE);
		}
	}

	/**
	 * StringTokenizer skips empty tokens, so "0,,2" becomes [0, 2] and "0,0,0" becomes [0, 0, 0],
	 * each number being one step of the nested POF property path.
	 */
	private int[] parseIndexes(String optionValue) {
		StringTokenizer strtok = new StringTokenizer(optionValue, ",");
		List<String> positionsStr = new ArrayList<String>();
		while (strtok.hasMoreTokens()) {
			positionsStr.add(strtok.nextToken());
		}
		int[] positions = new int[positionsStr.size()];
		for (int i=0; i<positionsStr.size(); i++) {
			positions[i] = Integer.parseInt(positionsStr.get(i));
		}
		return positions;
	}

	private Options addOptions() {
		Options options = new Options();
		// Actions
		options.addOption(CREATE, false, "create index on cache");
		options.addOption(DELETE, false, "delete index on cache");
		// Index options
		options.addOption(CACHE, true, "fully qualified name of cache.  Ex.: ca.rogers.rci.dg.coh.model.vdc.common.ContactPeopleTypeIndividualName");
		options.addOption(INDEX_TYPE, true, "class type of indexed field.  Ex.: java.lang.String");
		options.addOption(INDEXES, true, "comma separated POF index position.  Ex.: 0 or 0,0,0");
		return options;
	}

	/**
	 * Builds the extractor exactly as addIndex does, because the cache identifies the index to
	 * remove by an equal extractor.
	 */
	private void removeIndex(NamedCache cache, Class type, int[] positions) {
		SimplePofPath navigator = new SimplePofPath(positions);
		ConditionalExtractor index = new ConditionalExtractor(AlwaysFilter.INSTANCE, new PofExtractor(type, navigator), false, false);
		cache.removeIndex(index);
		System.out.println("Removed index " + index);
	}
	
	private void addIndex(NamedCache cache, Class type, int[] positions) {
		SimplePofPath navigator = new SimplePofPath(positions);
		// AlwaysFilter admits every entry into the index; the PofExtractor reads the value at the
		// POF path from the serialized form, typed as the given class.
		ConditionalExtractor index = new ConditionalExtractor(AlwaysFilter.INSTANCE, new PofExtractor(type, navigator), false, false);
		// false requests an unordered index, so no comparator is passed.
		cache.addIndex(index, false, null);
		System.out.println("Added index " + index);
	}

	@Override
	public String toString() {
		return "IndexCreateDelete [cacheName=" + cacheName + ", indexType=" + indexType + ", indexes="
				+ Arrays.toString(indexes) + "]";
	}

}
