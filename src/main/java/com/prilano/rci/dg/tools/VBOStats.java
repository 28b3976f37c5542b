/*
 * Prints, once or repeatedly, a table of the entry count of each cache in a fixed set, reached as
 * a Coherence client. The first argument sets the number of rounds and the second replaces the
 * default proxy host. The system properties are set before the first CacheFactory call so that the
 * client picks up this configuration.
 */
package com.prilano.rci.dg.tools;

import com.prilano.rci.dg.jmx.script.display.Table;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class VBOStats {
	public static void main(String[] args) {
		//host config
		String ip = "10.9.185.34";
		
		int maxloop = 1;
		if (args.length > 0) {
			maxloop = Integer.parseInt(args[0]);
		}
		
		if (args.length > 1) {
			ip = args[1];
		}
		
		System.setProperty("extend.proxy.host", ip);
		System.setProperty("extend.proxy.port", "9200");
		// Local storage and TCMP are disabled, so this process holds no cache data and joins no
		// cluster, reaching the caches only through the proxy.
		System.setProperty("tangosol.coherence.distributed.localstorage", "false");
		System.setProperty("tangosol.coherence.cacheconfig", "cache-config-client.xml");
		System.setProperty("tangosol.pof.config", "pof-config-client.xml");
		System.setProperty("tangosol.coherence.tcmp.enabled", "false");
        System.setProperty("tangosol.coherence.mode", "prod");
		
		NamedCache cache;
		
		String[] caches = new String[] {
				"ca.rogers.rci.dg.coh.model.vdc.cust.CustomerAccountVBO",
				"ca.rogers.rci.dg.coh.model.vdc.event.EventVBO",
				"ca.rogers.rci.dg.coh.model.vdc.interaction.CustomerInteractionVBO",
				"ca.rogers.rci.dg.coh.model.vdc.payment.CustomerBillVBO",
				"ca.rogers.rci.dg.coh.model.vdc.service.incident.IncidentVBO",
				"ca.rogers.rci.dg.coh.model.vdc.subscription.SubscriptionVBO"
			};
		
		int[] widths = new int[] {70, 10};
		String[] formats = new String[] {"-70s", "-10s"};
		
		for (int loop = 0; loop < maxloop; loop++) {
			Table results = new Table(
					new String[] {"cache", "size"}, 
					widths, formats,
					new PrintWriter(System.out));
			for (int i = 0; i < caches.length; i++) {
				cache = CacheFactory.getCache(caches[i]);
				List row = new ArrayList();
				row.add(caches[i]);
				row.add(cache.size());
				results.addRow(row);
			}
			results.print();
			
			// The 2-second sleep follows every round, the last one included, but only when more
			// than one round is requested.
			if (maxloop > 1) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
			
			
		}

	}

}
