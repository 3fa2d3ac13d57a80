/*
 * Parses an XML reply into a ResponseCommon that holds only the status and describe texts of the
 * package root element. The constructor passes its arguments straight to VolleyRequest. parseXML
 * reads the response string as UTF-8 bytes with a dom4j SAXReader and selects /package.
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

public class NetCommonResponse extends VolleyRequest<ResponseCommon> {

	public NetCommonResponse(String url, Map<String, String> params,
			Response.Listener<ResponseCommon> listener, Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseCommon parseXML(String responseString)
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
		ResponseCommon res = new ResponseCommon();
		// The whole document is built in memory before any field is read; malformed XML ends here
		// with a DocumentException from the read call.
		Document doc=sr.read(is);
		
		XPath xpath=DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		// Neither child is null-checked, so both status and describe must be present under
		// package.
		res.setStatus(root.element("status").getText());	
		res.setDescribe(root.element("describe").getText());
	
		return res;
	}
	

}
