/*
 * Parses an XML reply rooted at package into a ResponseVersionCheckApp, copying status and
 * describe and, only when status is "1", the content and uploadurl texts under result. A status
 * such as "0" or " 1" skips result entirely, so content and upload url are not set by this method.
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

public class NetVersionCheckResponse extends VolleyRequest<ResponseVersionCheckApp> {

	public NetVersionCheckResponse(String url, Map<String, String> params,
			Response.Listener<ResponseVersionCheckApp> listener, Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseVersionCheckApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {
		SAXReader sr = new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// All external entities become empty input, so the parser touches nothing outside
				// the reply.
				return new InputSource(new StringReader(""));
			}
		});
		// The string is encoded to UTF-8 bytes to feed the reader's InputStream.
		InputStream is = new ByteArrayInputStream(responseString.getBytes("UTF-8"));
		ResponseVersionCheckApp res = new ResponseVersionCheckApp();
		Document doc = sr.read(is);

		XPath xpath = DocumentHelper.createXPath("/package");
		// If the root is not package, get(0) throws IndexOutOfBoundsException before any field is
		// set.
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());
		if ("1".equalsIgnoreCase(res.getStatus())) {
			// Result and its children are optional; a missing one becomes "".
			Element result = root.element("result");
			if (result == null) {
				result = DocumentHelper.createElement("result");
			}
			res.setContent((result.element("content") == null) ? "" : result.element("content").getText());
			res.setUploadUrl((result.element("uploadurl") == null) ? "" : result.element("uploadurl").getText());
		}
		return res;
	}
}
