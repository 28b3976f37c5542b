/*
 * Parses one index description line into extractor, ordered flag, footprint in bytes and entry
 * count, and sums such entries into one total. update merges an entry into an instance: it adds
 * footprint and content and overwrites ordered and extractor. collapse applies update across a
 * collection starting from zeros, and sumFootprint adds only the footprints.
 */
package com.prilano.rci.dg.jmx.model;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexInfo {
	
	//["SimpleMapIndex: Extractor=CompoundExtractor (each=ValueExtractor) (session_id), Ordered=false, Footprint=778.68MB, Content=67584", 
	//"SimpleMapIndex: Extractor=CompoundExtractor (each=ValueExtractor) (last_update_timestamp), Ordered=false, Footprint=739.52MB, Content=67584"]
	
	
	
	public IndexInfo(String indexInfo) {
		// If the text does not match, the fields keep their defaults (false, 0, 0, null). For the
		// first sample above this gives extractor 'CompoundExtractor (each=ValueExtractor)
		// (session_id)', ordered false, footprint 778.68MB in bytes and content 67584. A content
		// group containing letters still matches but makes parseLong throw NumberFormatException.
		Matcher m = INDEX_PATTERN.matcher(indexInfo);
		if ( m.matches() ) {
			this.extractor = m.group(1);
			this.ordered = Boolean.valueOf(m.group(2));
			this.footprint = parseFootprint(m.group(3));
			this.content = Long.parseLong(m.group(4));
		}
	}
	
	public IndexInfo () {
	}
	
	/**
	 * Parses str and merges it: the sums grow, but ordered and extractor take the values of the
	 * last merged entry, and extractor becomes null if that entry did not parse.
	 */
	public void update(String str) {
		IndexInfo indexInfo = new IndexInfo(str);
		this.footprint += indexInfo.getFootprint();
		this.content += indexInfo.getContent();
		this.ordered = indexInfo.isOrdered();
		this.extractor = indexInfo.getExtractor();
	}
	
	public void update(IndexInfo indexInfo) {
		this.footprint += indexInfo.getFootprint();
		this.content += indexInfo.getContent();
		this.ordered = indexInfo.isOrdered();
		this.extractor = indexInfo.getExtractor();
	}
	
	/**
	 * Converts a unit-suffixed size to bytes in steps of 1024, e.g. '778.68MB' gives 778.68 ×
	 * 1048576 ≈ 8.165e8. The multiplication starts from the float and goes left to right, so the
	 * 1024 constants never multiply as ints. Text without one of these suffixes is parsed whole
	 * and throws NumberFormatException if it is not a plain number.
	 */
	private float parseFootprint(String footprint) {
		
		if ( footprint.endsWith("KB")) {
			return Float.parseFloat(footprint.substring(0, footprint.length() - 2)) * 
					1024;
		} else if ( footprint.endsWith("MB")) {
			return Float.parseFloat(footprint.substring(0, footprint.length() - 2)) * 
				1024 * 1024;
		} else if ( footprint.endsWith("GB")) {
			return Float.parseFloat(footprint.substring(0, footprint.length() - 2)) * 
				1024 * 1024 * 1024;
		} else if ( footprint.endsWith("TB")) {
			return Float.parseFloat(footprint.substring(0, footprint.length() - 2)) * 
				1024 * 1024 * 1024 * 1024;
		} else {
			return Float.parseFloat(footprint.substring(0, footprint.length()));	
		}
	}
	
	boolean ordered;

	float footprint;
	
	long content;
	
	String extractor;

	public boolean isOrdered() {
		return ordered;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public float getFootprint() {
		return footprint;
	}

	public void setFootprint(long footprint) {
		this.footprint = footprint;
	}

	public long getContent() {
		return content;
	}

	public void setContent(long content) {
		this.content = content;
	}

	public String getExtractor() {
		return extractor;
	}

	public void setExtractor(String extractor) {
		this.extractor = extractor;
	}
	
	public static final Pattern INDEX_PATTERN = Pattern
			.compile("\\w+: Extractor=([\\w=., \\(\\)]+), Ordered=([\\w]+), Footprint=([\\w.]+), Content=([\\w]+).*");
	
	/**
	 * An empty collection yields footprint 0, content 0, ordered false and extractor null.
	 */
	public static IndexInfo collapse(Collection<IndexInfo> values) {
		IndexInfo newIndexInfo = new IndexInfo();
		for (IndexInfo indexInfo : values) {
			newIndexInfo.update(indexInfo);
		}
		return newIndexInfo;
	}

	/**
	 * Returns a boxed Float, 0 for an empty collection.
	 */
	public static Float sumFootprint(Collection<IndexInfo> values) {
		Float total = 0F;
		for (IndexInfo indexInfo : values) {
			total += indexInfo.getFootprint();
		}
		return total;
	}

	@Override
	public String toString() {
		return "IndexInfo [ordered=" + ordered + ", footprint=" + footprint
				+ ", content=" + content + ", extractor=" + extractor + "]";
	}

}
