/*
 * Volley request whose parseXML turns a server XML reply into a ResponseSearchChildUserApp. It
 * reads status and describe from the /package root. Only when status is 1 does it copy each
 * /package/result/object element into a child record.
 */
package com.brivono.activity;

import com.android.volley.Response;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.process.VolleyRequest;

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
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NetSerchChildDevApp extends VolleyRequest<ResponseSearchChildUserApp> {

	public NetSerchChildDevApp(String url, Map<String, String> headers,
			Response.Listener<ResponseSearchChildUserApp> listener,
			Response.ErrorListener errorListener) {
		super(url, headers, listener, errorListener);
	}

	@Override
	protected ResponseSearchChildUserApp parseXML(String responseString)
			throws DocumentException, UnsupportedEncodingException {
		SAXReader sr = new SAXReader();
		// 外部实体一律解析为空内容
		sr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// The reply is parsed from its UTF-8 bytes; Java guarantees UTF-8 support, so the declared
		// UnsupportedEncodingException does not arise here.
		InputStream is = new ByteArrayInputStream(responseString.getBytes("UTF-8"));
		ResponseSearchChildUserApp res = new ResponseSearchChildUserApp();
		Document doc = sr.read(is);
		// Takes the first /package node; a reply without that root makes get(0) throw.
		Element root = (Element) DocumentHelper.createXPath("/package").selectNodes(doc)
				.get(0);
		res.setStatus(root.element("status").getText());
		res.setDescribe(root.element("describe").getText());
		if ("1".equalsIgnoreCase(res.getStatus())) {
			List<?> resultList = DocumentHelper.createXPath("/package/result/object").selectNodes(doc);
			// Each object is expected to carry type, nikename, head, sim, sn and imei children.
			// The IMEI is stored in the userid field, so callers reading getUserid receive the
			// device IMEI.
			if (resultList != null && resultList.size() > 0) {
				for (int i = 0; i < resultList.size(); i++) {
					// Each record comes from res.getChildUser(), is filled from the element and is
					// handed back through setChildUserList.
					ResponseSearchChildUserApp.ChildUser childUser = res.getChildUser();
					Element elem = (Element) resultList.get(i);
					childUser.setDevType(elem.element("type").getText());
					childUser.setNikename(elem.element("nikename").getText());
					childUser.setHeadImg(elem.element("head").getText());
					childUser.setTelephone(elem.element("sim").getText());
					childUser.setDevSN(elem.element("sn").getText());
					// 设置IMEI在userid字段中。
					childUser.setUserid(elem.element("imei").getText());
					res.setChildUserList(childUser);
				}
			}
		}
		return res;
	}
}
