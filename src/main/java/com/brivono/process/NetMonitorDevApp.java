/*
 * Parses an XML reply into a ResponseMonitorUserApp holding a flat list of id strings. When status
 * is "1", it visits every /package/result/object/upobject element and appends the text of each
 * child element, whatever its name, to one list. That list is then stored with setUidList.
 */
package com.brivono.process;

import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NetMonitorDevApp extends VolleyRequest<ResponseMonitorUserApp> {

	public NetMonitorDevApp(String url, Map<String, String> params,
			Response.Listener<ResponseMonitorUserApp> listener,
			Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseMonitorUserApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {

		SAXReader sr = new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		InputStream is = new ByteArrayInputStream(
				responseString.getBytes("UTF-8"));
		ResponseMonitorUserApp res = new ResponseMonitorUserApp();
		Document doc = sr.read(is);

		XPath xpath = DocumentHelper.createXPath("/package");
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());

		if ("1".equalsIgnoreCase(res.getStatus())) {
			xpath = DocumentHelper.createXPath("/package/result/object/upobject");
			if (xpath != null) {
				List<?> resultList = xpath.selectNodes(doc);
				// With no upobject elements, no list is built and setUidList is not called; only
				// status and describe are set.
				if (resultList != null && resultList.size() > 0) {
					ArrayList<String> monitor = new ArrayList<String>();
					for (int i = 0; i < resultList.size(); i++) {
						Element elem = (Element) resultList.get(i);
						// Children are taken in document order. For example, with two upobject
						// elements holding three and two children, the list holds five strings:
						// the first element's three followed by the second's two.
						Iterator iter = elem.elementIterator();
						while (iter.hasNext()) {
							Element element = (Element) iter.next();
							// getText gives the element's text content, so an empty child adds an
							// empty string rather than being skipped.
							String uidString = element.getText();
							monitor.add(uidString);
						}
					}
				
					
					
					res.setUidList(monitor);

					return res;
				}
			}
		}

		return res;
	}

}
