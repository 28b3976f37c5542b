package com.valmetro.dg.jmx.script;

/**
 *
 * Daily aggregate report restricted to the RC distributed services.
 *
 */
public class RCDailyAggregateReport extends GenericCacheDailyAggregateReport {

	public static void main(String[] args) {
		RCDailyAggregateReport dar = new RCDailyAggregateReport();
		dar.execute(args);
	}

	@Override
	protected boolean evalFilteringCondition(String cacheName, String cacheServiceName) {
		// Keeps only lines whose trimmed service name contains "DistributedService-RC".
		return cacheServiceName.contains("DistributedService-RC");
	}
}
