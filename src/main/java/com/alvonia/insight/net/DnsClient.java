/*
 * Runs InetAddress.getByName on its own thread and waits on a FutureTask for at most timeoutMs, so
 * a hanging resolver blocks the caller only until the limit.
 */
package com.alvonia.insight.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves a host name through the system resolver, with a time limit.
 */
public class DnsClient {

	/**
	 * Returns the first address of host as text. Throws UnknownHostException when it does not
	 * resolve, TimeoutException when the resolver has not answered within timeoutMs.
	 */
	public String resolveHostname(final String host, int timeoutMs) throws UnknownHostException, TimeoutException, InterruptedException {
		FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(new Callable<InetAddress>() {
			@Override
			public InetAddress call() throws UnknownHostException {
				return InetAddress.getByName(host);
			}
		});
		Thread thread = new Thread(lookup, "DnsClient");
		// A daemon thread, so a lookup still hanging after the timeout does not keep the VM alive;
		// it is left to finish on its own.
		thread.setDaemon(true);
		thread.start();
		try {
			// get throws TimeoutException once timeoutMs passes, and with 0 or less it throws at
			// once unless the lookup has already ended.
			return lookup.get(timeoutMs, TimeUnit.MILLISECONDS).getHostAddress();
		} catch (ExecutionException e) {
			// getByName's UnknownHostException, with its message
			throw new UnknownHostException(e.getCause().getMessage());
		}
	}
}
