/*
 * Supplies the names of distributed cache services as strings.
 */
package com.prilano.rci.dg.jmx.collector;

import java.util.Collection;

public interface CacheServiceProvider {
	Collection<String> getDistributedServiceNames();
}
