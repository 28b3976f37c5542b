package com.prilano.rci.dg.index;

import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.ConditionalExtractor;
import com.tangosol.util.filter.AlwaysFilter;

/**
 * Condition-based extractor that passes every entry, so an index built from it covers the whole
 * cache with no per-entry filtering.
 */
public class MapIndexWithNoForwardMap extends ConditionalExtractor {

    private static final long serialVersionUID = 1L;

    // Indexes every entry, without a forward index and without multi-value optimization.
    public MapIndexWithNoForwardMap(ValueExtractor valueExtractor) {
        super(AlwaysFilter.INSTANCE, valueExtractor, false, false);
    }

}
