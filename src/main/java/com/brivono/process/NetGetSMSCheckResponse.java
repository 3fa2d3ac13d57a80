/*
 * Parses an XML reply into a ResponseGetSMSCheck, filling only status and describe from the
 * package root. It follows the same read steps as the common response parser but returns its own
 * response type to its listener.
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

public class NetGetSMSCheckResponse extends VolleyRequest<ResponseGetSMSCheck>{
	public NetGetSMSCheckResponse(String url, Map<String, String> params,
			Response.Listener<ResponseGetSMSCheck> listener,
			Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseGetSMSCheck parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {
		
		SAXReader sr=new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		InputStream is=new ByteArrayInputStream(responseString.getBytes("UTF-8"));
		ResponseGetSMSCheck res = new ResponseGetSMSCheck();
		// The text is turned into UTF-8 bytes above and parsed here; a DocumentException from
		// malformed input leaves this method without a result object.
		Document doc=sr.read(is);
		
		XPath xpath=DocumentHelper.createXPath("/package");
		// Only the first /package match is taken, and status and describe are read without null
		// checks, so both must exist.
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());	
		res.setDescribe(root.element("describe").getText());
		
		
		
		return res;
	}

	
}
