/*
 * Parses an XML reply into a ResponseExpReminder: status and describe come from the package root,
 * then the expired text comes from the first result element. Unlike most parsers in this package,
 * it reads the expired value whatever the status is.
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

public class NetExpReminderApp extends VolleyRequest<ResponseExpReminder> {

	public NetExpReminderApp(String url, Map<String, String> params,
			Response.Listener<ResponseExpReminder> listener,
			Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseExpReminder parseXML(String responseString)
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
		ResponseExpReminder res = new ResponseExpReminder();
		Document doc=sr.read(is);
		
		XPath xpath=DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());	
		res.setDescribe(root.element("describe").getText());

		// This step runs for every status, so a reply is expected to carry a result element; its
		// first match is used without a size check.
		xpath=DocumentHelper.createXPath("/package/result");
		if(xpath!=null){
			Element root1 = (Element) (xpath.selectNodes(doc).get(0));
			// When result has no expired child, the field becomes an empty string; for example, an
			// empty result element yields "".
			res.setExpired((root1.element("expired") == null) ? "" :root1.element("expired").getText());
		}
		
		return res;
	}

}
