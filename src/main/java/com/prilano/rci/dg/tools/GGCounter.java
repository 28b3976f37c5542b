/*
 * Counts how often each distinct line occurs in a text file and prints the number of distinct
 * lines, the total line count and the integer average number of occurrences per distinct line.
 */
package com.prilano.rci.dg.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class GGCounter {
	public static void main(String[] args) {

		try {
			Map<String, Integer> map = new HashMap<String, Integer>();

			String filename;
			if (args.length > 0) {
				filename = args[0];
			} else {
				filename = "C:\\Users\\someuser\\Desktop\\toto.txt";
			}
			File f = new File(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

			String line;
			int filesCount=0;
			while ((line = reader.readLine()) != null) {
				if (map.containsKey(line)) {
					Integer counter = map.get(line);
					// incrementExact throws ArithmeticException past Integer.MAX_VALUE, which the
					// outer catch prints.
					map.put(line, Math.incrementExact(counter));
				} else {
					map.put(line, new Integer(1));
				}
				filesCount++;
			}
			reader.close();

			int sum = 0;
			int countDays = 0;
			for (Integer dailySum : map.values()) {
				sum = sum + dailySum;
				countDays++;
			}
			
			System.out.println("Days: "+countDays);
			System.out.println("Files: "+filesCount);
			// For lines a, a, b this prints Days 2, Files 3 and AvgPerDay 1, since 3/2 truncates;
			// an empty file gives 0.
			System.out.println("AvgPerDay: "+(countDays > 0 ? sum/countDays : 0));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
