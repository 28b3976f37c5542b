/*
 * Checks how CoherenceNode and CoherenceCache pull the node id and the cache name out of MBean
 * object names. CollectorUtility's cms setting is switched on part-way through a test and changes
 * how the names are parsed.
 */
package com.prilano.rci.dg.jmx.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilano.rci.dg.jmx.collector.CollectorUtility;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Names as the grid library registers them, plain and with extended (cms) MBean names.
 */
class ObjectNameExtractionTest {

    /**
     * The cms setting is static state shared across tests, so it is set back to false after each
     * one.
     */
    @AfterEach
    void plainNames() {
        CollectorUtility.setCMSProperty("false");
    }

    @Test
    void nodeIdFromPlainAndCmsNames() {
        assertEquals("3", CoherenceNode.extractNodeIdFromObjectName("Coherence:type=Node,nodeId=3"));
        CollectorUtility.setCMSProperty("true");
        assertEquals("12", CoherenceNode.extractNodeIdFromObjectName("Coherence:type=Node,cluster=cms,member=cms1,nodeId=12"));
        // With the cms setting on, a plain name without cluster and member keys comes back whole
        // instead of as its node id.
        assertEquals("Coherence:type=Node,nodeId=3", CoherenceNode.extractNodeIdFromObjectName("Coherence:type=Node,nodeId=3"));
    }

    @Test
    void cacheNameFromPlainAndCmsNames() {
        // The name key is found among service, nodeId and tier, and dots and dashes inside the
        // cache or service name are kept.
        assertEquals("customer_orders", CoherenceCache.extractCacheNameFromObjectName(
                "Coherence:type=Cache,service=DistributedCache,name=customer_orders,nodeId=1,tier=back"));
        assertEquals("vdc.CustomerAccountVBO", CoherenceCache.extractCacheNameFromObjectName(
                "Coherence:type=Cache,service=DistributedService-VDC,name=vdc.CustomerAccountVBO,nodeId=2,tier=back"));
        CollectorUtility.setCMSProperty("true");
        assertEquals("orders", CoherenceCache.extractCacheNameFromObjectName(
                "Coherence:type=Cache,service=DistributedCache,name=orders,cluster=cms,member=cms1,nodeId=1,tier=back"));
    }
}
