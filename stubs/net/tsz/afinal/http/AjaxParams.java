package net.tsz.afinal.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Stand-in replacement for the afinal library's AjaxParams, written for this project: request
 * parameters. Null keys or values are ignored. Sent as a UTF-8 url-encoded form, or as
 * multipart/form-data when a file is held; toString() is the url-encoded query string.
 */
public class AjaxParams {
	/**
	 * Parameters are kept and sent in the order they were put, unlike afinal, which keeps them in
	 * a ConcurrentHashMap with no set order.
	 */
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		if (key != null && value != null)
			params.put(key, value);
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		if (key != null)
			files.put(key, file);
	}

	public HttpEntity getEntity() {
		if (files.isEmpty())
			return new StringEntity(toString(), ContentType.create("application/x-www-form-urlencoded", "UTF-8"));
		MultipartEntityBuilder b = MultipartEntityBuilder.create();
		ContentType text = ContentType.create("text/plain", "UTF-8");
		for (Map.Entry<String, String> e : params.entrySet())
			b.addTextBody(e.getKey(), e.getValue(), text);
		for (Map.Entry<String, File> e : files.entrySet())
			b.addBinaryBody(e.getKey(), e.getValue(), ContentType.APPLICATION_OCTET_STREAM, e.getValue().getName());
		return b.build();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet())
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
		return sb.toString();
	}
}
