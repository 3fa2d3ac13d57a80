/*
 * Base Volley request whose subclasses turn the response body into a T by implementing parseXML.
 * parseNetworkResponse runs on Volley's worker thread: it decodes the bytes, parses them, and on
 * success caches the result by the response headers. A DocumentException or encoding failure
 * becomes a ParseError for the error listener. deliverResponse then hands the parsed value to
 * listener on the main thread.
 */
package com.brivono.process;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.dom4j.DocumentException;

public abstract class VolleyRequest<T> extends Request<T> {

	private final Map<String, String> params;
	private final Response.Listener<T> listener;

	// With params (a password), they go as a POST form body instead of the URL.
	public VolleyRequest(String url, Map<String, String> params,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(params == null ? Method.GET : Method.POST, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is always decoded as UTF-8, whatever charset the response headers name.
			T result = parseXML(new String(response.data, "UTF-8"));
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (DocumentException e) {
			return Response.error(new ParseError(e));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	protected abstract T parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException;
}
