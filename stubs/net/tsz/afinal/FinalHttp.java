package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tsz.afinal.http.HttpHandler;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in replacement for the afinal library's FinalHttp, written for this project, handing on to
 * Apache httpclient 4.5. Headers added with addHeader go with every request of this instance; gzip
 * replies are decoded. Asynchronous calls run on a background thread and call back on the main
 * thread; a status of 300 or more is a failure (onFailure gets the status and the reply body).
 * Synchronous calls return the reply body as a String, or null on any failure.
 */
public class FinalHttp {
	private static CloseableHttpClient client;
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "FinalHttp");
		t.setDaemon(true);
		return t;
	});

	private final List<String[]> headers = new ArrayList<String[]>();
	private int timeout = 30000;

	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void addHeader(String header, String value) {
		headers.add(new String[] { header, value });
	}

	public <T> void get(String url, AjaxCallBack<T> callBack) {
		get(url, null, callBack);
	}

	public <T> void get(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		send(new HttpGet(withQuery(url, params)), null, callBack);
	}

	public <T> void post(String url, AjaxCallBack<T> callBack) {
		post(url, null, callBack);
	}

	public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
		send(newPost(url, params == null ? null : params.getEntity(), null), null, callBack);
	}

	public <T> void post(String url, HttpEntity entity, String contentType, AjaxCallBack<T> callBack) {
		send(newPost(url, entity, contentType), null, callBack);
	}

	public Object getSync(String url) {
		return getSync(url, null);
	}

	public Object getSync(String url, AjaxParams params) {
		return sync(new HttpGet(withQuery(url, params)));
	}

	public Object postSync(String url, AjaxParams params) {
		return sync(newPost(url, params == null ? null : params.getEntity(), null));
	}

	public Object postSync(String url, HttpEntity entity, String contentType) {
		return sync(newPost(url, entity, contentType));
	}

	/** Downloads url into the file target; onSuccess gets that File. */
	public HttpHandler<File> download(String url, String target, AjaxCallBack<File> callBack) {
		return send(new HttpGet(url), new File(target), callBack);
	}

	private static String withQuery(String url, AjaxParams params) {
		String q = params == null ? "" : params.toString();
		return q.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + q;
	}

	private static HttpPost newPost(String url, HttpEntity entity, String contentType) {
		HttpPost p = new HttpPost(url);
		p.setEntity(entity);
		if (contentType != null)
			p.setHeader("Content-Type", contentType);
		return p;
	}

	private Object sync(HttpRequestBase req) {
		try {
			return execute(req, null, null, null, null);
		} catch (Throwable e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> HttpHandler<T> send(final HttpRequestBase req, final File target, final AjaxCallBack<T> cb) {
		final Handler main = new Handler(Looper.getMainLooper());
		final HttpHandler<T> h = new HttpHandler<T>(req);
		if (cb != null)
			main.post(() -> cb.onStart());
		pool.execute(() -> {
			Object result = null;
			Throwable error = null;
			int code = 0;
			String msg = null;
			try {
				result = execute(req, target, cb, h, main);
			} catch (StatusError e) {
				error = e;
				code = e.getStatusCode();
				msg = e.body;
			} catch (Throwable e) {
				error = e;
				msg = e.getMessage();
			}
			final Object r = result;
			final Throwable err = error;
			final int c = code;
			final String m = msg;
			if (cb != null)
				main.post(() -> {
					if (h.isStop())
						return;
					if (err == null)
						cb.onSuccess((T) r);
					else
						cb.onFailure(err, c, m);
				});
		});
		return h;
	}

	/** Runs the request; returns the body String, or target once the body is written to it. */
	private Object execute(HttpRequestBase req, File target, final AjaxCallBack<?> cb, HttpHandler<?> h, Handler main) throws IOException {
		for (String[] hd : headers)
			req.addHeader(hd[0], hd[1]);
		req.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build());
		CloseableHttpResponse resp = client().execute(req);
		try {
			HttpEntity en = resp.getEntity();
			int status = resp.getStatusLine().getStatusCode();
			String body = target != null && status < 300 || en == null ? null : EntityUtils.toString(en, "UTF-8");
			if (status >= 300)
				throw new StatusError(status, resp.getStatusLine().getReasonPhrase(), body);
			if (target == null)
				return body == null ? "" : body;
			final long total = en.getContentLength();
			long done = 0, last = 0;
			InputStream in = en.getContent();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1 && !h.isStop();) {
					out.write(buf, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (cb.isProgress() && now - last >= cb.getRate()) {
						last = now;
						final long d = done;
						main.post(() -> cb.onLoading(total, d));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cb.isProgress()) {
				final long d = done;
				main.post(() -> cb.onLoading(total, d));
			}
			return target;
		} finally {
			resp.close();
		}
	}

	private static synchronized CloseableHttpClient client() {
		if (client == null) {
			RegistryBuilder<ConnectionSocketFactory> rb = RegistryBuilder.<ConnectionSocketFactory> create().register("http",
					PlainConnectionSocketFactory.getSocketFactory());
			try {
				rb.register("https", SSLConnectionSocketFactory.getSocketFactory());
			} catch (Throwable e) {
				// android-all's old org.apache.http.conn.ssl classes can shadow httpclient's: then plain http only
			}
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(rb.build());
			cm.setMaxTotal(64);
			cm.setDefaultMaxPerRoute(32);
			client = HttpClients.custom().setConnectionManager(cm).setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
		}
		return client;
	}

	private static class StatusError extends HttpResponseException {
		final String body;

		StatusError(int status, String reason, String body) {
			super(status, reason);
			this.body = body;
		}
	}
}
