package net.tsz.afinal.http;

import org.apache.http.client.methods.HttpUriRequest;

/** Stand-in replacement for the afinal library's HttpHandler, written for this project: a running request that stop() cancels (no callback follows). */
public class HttpHandler<T> {
	private final HttpUriRequest request;
	private volatile boolean stopped;

	public HttpHandler(HttpUriRequest request) {
		this.request = request;
	}

	public void stop() {
		stopped = true;
		request.abort();
	}

	public boolean isStop() {
		return stopped;
	}
}
