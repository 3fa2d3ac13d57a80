/*
 * Turns an XML reply rooted at package into a ResponseSearchHardWarePriceApp: status and describe
 * from the root, then, only for status "1", the four values under result. On any other status
 * those four fields are not set by this method.
 */
package com.brivono.process;

import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NetSearchHardWarePriceApp extends VolleyRequest<ResponseSearchHardWarePriceApp> {

	public NetSearchHardWarePriceApp(String url, Map<String, String> params,
			Response.Listener<ResponseSearchHardWarePriceApp> listener, Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseSearchHardWarePriceApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {
		SAXReader sr = new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Whatever public or system id is asked for, the parser gets an empty stream
				// instead of an outside resource.
				return new InputSource(new StringReader(""));
			}
		});
		// The reply text is re-encoded as UTF-8 bytes for the reader; this call is where
		// UnsupportedEncodingException could arise.
		InputStream is = new ByteArrayInputStream(responseString.getBytes("UTF-8"));
		ResponseSearchHardWarePriceApp res = new ResponseSearchHardWarePriceApp();
		Document doc = sr.read(is);

		XPath xpath = DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		// A missing status or describe element makes getText throw NullPointerException here,
		// before any status test.
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());
		if ("1".equalsIgnoreCase(res.getStatus())) {
			// A price query (B00TBD001) reads price, sale and rate, an order (B00TBD002)
			// notiurl; result and each child are optional and become "".
			Element result = root.element("result");
			// An empty detached element makes each child lookup below return null, so every value
			// falls back to "" without a separate null check on result.
			if (result == null) {
				result = DocumentHelper.createElement("result");
			}
			res.setPrice((result.element("price") == null) ? "" : result.element("price").getText());
			res.setSale((result.element("sale") == null) ? "" : result.element("sale").getText());
			res.setRate((result.element("rate") == null) ? "" : result.element("rate").getText());
			res.setNotiUrl((result.element("notiurl") == null) ? "" : result.element("notiurl").getText());
		}
		return res;
	}
}
