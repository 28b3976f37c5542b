/*
 * Copies every regular file of the directory given as the first argument into its "pof"
 * subdirectory, inserting a @PortableProperty(n) line before each indented @Column(name=...),
 * @JsonIgnore or @JsonProperty line. n counts from 0 separately in each file, in the order these
 * lines appear, and all other lines are copied unchanged.
 */
package com.prilano.rci.dg.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PofAnnotationGenerator {

	public static void main(String[] args) {
		
		// matches() needs the whole line to fit, and group 1 needs at least one whitespace
		// character, so an annotation starting at column 0 gets no @PortableProperty line.
		Pattern p = Pattern.compile("(\\s+)(@Column\\(name=\".+\".+)");
		Pattern p2 = Pattern.compile("(\\s+)(@JsonIgnore.*)");
		Pattern p3 = Pattern.compile("(\\s+)(@JsonProperty.*)");	
		

		try {
			File dir = new File(args[0]);
			File[] filesList = dir.listFiles();
			File outputdir = new File(dir, "pof");
			if (!outputdir.exists()) {
				outputdir.mkdir();
			}

			for (File f : filesList) {
				// The pof subdirectory itself is skipped here because it is not a file; existing
				// output files of the same name are overwritten.
				if (f.isFile()) {
					int count = 0;
					BufferedReader reader = new BufferedReader(new FileReader(f));
					BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputdir, f.getName())));
					String line = "";
					while ((line = reader.readLine()) != null) {
						Matcher m = p.matcher(line);
						Matcher m2 = p2.matcher(line);
						Matcher m3 = p3.matcher(line);
						if (m.matches()){
							// Group 1 holds the whole indent, which both written lines keep.
							writer.write(m.group(1)+"@PortableProperty("+(count++)+")");
							writer.newLine();
							writer.write(m.group(1)+m.group(2));
							writer.newLine();
						} else if (m2.matches()){
							writer.write(m2.group(1)+"@PortableProperty("+(count++)+")");
							writer.newLine();
							writer.write(m2.group(1)+m2.group(2));
							writer.newLine();
						} else if (m3.matches()){
							writer.write(m3.group(1)+"@PortableProperty("+(count++)+")");
							writer.newLine();
							writer.write(m3.group(1)+m3.group(2));
							writer.newLine();
						} else {
							writer.write(line);
							writer.newLine();
						}
					}
					// Both files are closed; an exception mid-file stops processing of all
					// remaining files.
					reader.close();
					writer.close();
				}
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
