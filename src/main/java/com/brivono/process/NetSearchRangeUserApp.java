/*
 * Parses an XML reply rooted at package into a ResponseSearchRangeUserApp with one entry per
 * result/object element, kept in document order. Entries are read only when status is "1". An
 * exception while reading any entry leaves parseXML before res is returned, so no partial list
 * reaches the caller.
 */
package com.brivono.process;

import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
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

public class NetSearchRangeUserApp extends VolleyRequest<ResponseSearchRangeUserApp> {

	public NetSearchRangeUserApp(String url, Map<String, String> params,
			Response.Listener<ResponseSearchRangeUserApp> listener, Response.ErrorListener errorListener) {
		super(url, params, listener, errorListener);
	}

	@Override
	protected ResponseSearchRangeUserApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {
		SAXReader sr = new SAXReader();
		// 不加载外部实体
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty InputSource answers every external entity request, so nothing beyond
				// the given string is read.
				return new InputSource(new StringReader(""));
			}
		});
		InputStream is = new ByteArrayInputStream(responseString.getBytes("UTF-8"));
		ResponseSearchRangeUserApp res = new ResponseSearchRangeUserApp();
		Document doc = sr.read(is);

		XPath xpath = DocumentHelper.createXPath("/package");
		// A document whose root element is not package leaves the node list empty, and get(0)
		// throws IndexOutOfBoundsException.
		Element root = (Element) (xpath.selectNodes(doc).get(0));
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());
		if ("1".equalsIgnoreCase(res.getStatus())) {
			List<?> resultList = DocumentHelper.createXPath("/package/result/object").selectNodes(doc);
			for (int i = 0; i < resultList.size(); i++) {
				// An entry object is requested from the response on each pass and handed back
				// through setRangeUserList once its fields are set.
				ResponseSearchRangeUserApp.RangeObject obj = res.getRangeObject();
				Element elem = (Element) resultList.get(i);
				// Fenceid, radius and gps/lng, gps/lat are required (the screen parses them as
				// numbers); a missing one throws NullPointerException.
				obj.setFenceid(elem.element("fenceid").getText());
				obj.setRadius(elem.element("radius").getText());
				obj.setGpslng(elem.element("gps").element("lng").getText());
				obj.setGpslat(elem.element("gps").element("lat").getText());
				// For example, an object without fencetype gets fencetype "" rather than null.
				obj.setFencenikename((elem.element("fencenikename") == null) ? "" : elem.element("fencenikename").getText());
				obj.setFencetype((elem.element("fencetype") == null) ? "" : elem.element("fencetype").getText());
				obj.setFuserid((elem.element("fuserid") == null) ? "" : elem.element("fuserid").getText());
				res.setRangeUserList(obj);
			}
		}
		return res;
	}
}
