/*
 * Checks that SafeConfigurableCacheMap keeps its unit total equal to UNIT_CALCULATOR summed over
 * the entries it holds, through puts, replacements and removes. It also checks that evict leaves
 * every entry in place.
 */
package com.tangosol.net.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import org.junit.jupiter.api.Test;

class SafeConfigurableCacheMapTest {

    private static Binary binary(Object value) {
        return ExternalizableHelper.toBinary(value);
    }

    /**
     * The expected units for one entry, measured with the map's own calculator on the same
     * serialized key and value.
     */
    private static int units(String key, String value) {
        return SafeConfigurableCacheMap.UNIT_CALCULATOR.calculateUnits(binary(key), binary(value));
    }

    @Test
    @SuppressWarnings("unchecked")
    void unitsFollowPutsUpdatesAndRemovesAndNothingIsEvicted() {
        SafeConfigurableCacheMap map = new SafeConfigurableCacheMap();
        map.put(binary("k1"), binary("short"));
        assertEquals(units("k1", "short"), map.getUnits());
        // Replacing k1's value swaps its old units for the new ones instead of adding both.
        map.put(binary("k1"), binary("a much longer value than before"));
        map.put(binary("k2"), binary("v2"));
        assertEquals(units("k1", "a much longer value than before") + units("k2", "v2"), map.getUnits());
        map.remove(binary("k1"));
        assertEquals(units("k2", "v2"), map.getUnits());
        // A null value is accepted, and putting then removing k3 leaves the total unchanged.
        map.put(binary("k3"), null);
        map.remove(binary("k3"));
        assertEquals(units("k2", "v2"), map.getUnits());

        for (int i = 0; i < 2000; i++) {
            map.put(binary("key" + i), binary("value" + i));
        }
        // k2 plus 2000 new keys makes 2001 entries. All of them survive an explicit evict, and the
        // high-units limit reads as Integer.MAX_VALUE.
        map.evict();
        assertEquals(2001, map.size());
        assertEquals(Integer.MAX_VALUE, map.getHighUnits());
    }
}
