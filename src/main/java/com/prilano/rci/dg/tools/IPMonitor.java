/*
 * Repeatedly checks whether each address in a fixed list answers within a timeout, printing OK or
 * FAILED for each address. The arguments are the timeout in milliseconds, the number of passes,
 * the environment that chooses between two lists, and a pause in milliseconds after each pass.
 */
package com.prilano.rci.dg.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This tool is to monitor the connectivity to the IP address of the backends. 
 *
 */
public class IPMonitor {

	public static void main(String[] args) {

		if (args.length == 0) {
			System.out.println("IPMonitor [timeout] [loop] [env (PRD|DR)] [pause]");
			return;
		}
		int timeout = Integer.parseInt(args[0]);

		int loop = (args.length > 1) ? Integer.parseInt(args[1]) : 1;

		String env = (args.length > 2) ? args[2] : "PRD";

		Long pause = (args.length > 3) ? Long.parseLong(args[3]) : 0;

		String PRD_BACKEND_ADRESSES[] = { "172.31.192.191", "172.31.192.187", "172.31.192.194", "172.31.192.190",
				"172.31.192.189", "172.31.192.188", "172.31.192.193", "172.31.192.192", "172.31.192.216",
				"172.31.192.215", "172.31.192.213", "172.31.192.217", "172.31.192.214", "172.31.192.212",
				"172.31.192.218", "172.31.192.219" };
		String DR_BACKEND_ADRESSES[] = { "172.31.220.160", "172.31.220.164", "172.31.220.165", "172.31.220.161",
				"172.31.220.163", "172.31.220.168", "172.31.220.162", "172.31.220.167", "172.31.220.180",
				"172.31.220.182", "172.31.220.177", "172.31.220.176", "172.31.220.178", "172.31.220.179",
				"172.31.220.181", "172.31.220.183" };
		String target_env_addresses[];
		// Only the exact value "DR" picks the second list; any other value, including lowercase
		// "dr", uses the first.
		if (env.equals("DR")) {
			target_env_addresses = DR_BACKEND_ADRESSES;
		} else {
			target_env_addresses = PRD_BACKEND_ADRESSES;
		}
		// A comma-separated list in system property ipmonitor.addresses replaces the env's list.
		if (System.getProperty("ipmonitor.addresses") != null) {
			target_env_addresses = System.getProperty("ipmonitor.addresses").split(",");
		}

		try {
			for (int i = 0; i < loop; i++) {
				for (String ip : target_env_addresses) {
					InetAddress address = InetAddress.getByName(ip);
					System.out.print("Checking " + ip + "...");
					try {
						// An IOException from isReachable is reported the same way as no reply
						// within the timeout.
						if (address.isReachable(timeout)) {
							System.out.println("OK");
						} else {
							System.out.println("FAILED! timeout > " + timeout + " ms");
						}
					} catch (IOException e) {
						System.out.println("FAILED! timeout > " + timeout + " ms");
					}
				}

				// The pause follows every pass, the last one included, so loop 3 with pause 1000
				// sleeps three times.
				if (pause > 0) {
					try {
						Thread.sleep(pause);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		} catch (UnknownHostException e1) {
			// An address that cannot be resolved ends all remaining checks and passes, not just
			// that address.
			e1.printStackTrace();
		}

	}

}
